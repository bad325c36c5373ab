/*
 * Turns a request path into an access-control resource and orders such resources against each
 * other. A resource is either a directory prefix or a file name with its query pairs parsed into a
 * table. The constructors decide which kind it is from a trailing slash or wildcard. init strips a
 * ;jsessionid segment and splits the query. compareTo drives both equals and sorting, and a "?*"
 * query matches the same file whenever the other side has parameters.
 */
package com.renmeno.eam;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ACFile
 *  resource URI의 filename, parameter pair를 파싱하여
 *  access control에 사용되는 resource를 구성한다.
 */
public class ACFile implements Comparable, Serializable {

	public String file;
	public Hashtable params = new Hashtable();
	public boolean isFile,allParams;

	public static transient final ACFile ALL = new ACFile();

	public ACFile() {
		file = "/";
		isFile = false;
	}

	public ACFile(String f,boolean isF) {
		init(f,isF);
	}

    public ACFile(String f, Map params) {
        file = f;
        isFile = true;

        if (params != null && !params.isEmpty()) {
            Iterator itr = params.keySet().iterator();
            while (itr.hasNext()) {
                String k = (String) itr.next();
                Object v = params.get(k);
                if (v instanceof String) {
                    this.params.put(k, v);
                } else if (v instanceof String[]) {
                	String[] ss = (String[])v;
                	if (ss.length > 0) {
                		this.params.put(k, ss[0]);
                	}
                }
            }
        }
    }

	private void init(String f,boolean isF) {
		isFile = isF;
		if (isF) {
			// 12 is the length of ";jsessionid=", so the search for '?' starts after the marker;
			// for example "/a.jsp;jsessionid=X?p=1" becomes "/a.jsp?p=1".
			int i = f.toLowerCase().indexOf(";jsessionid=");
			if (i>0) {
				int end = f.indexOf('?',i+12);
				if (end>0) {
					file = f.substring(0,i)+f.substring(end);
				} else {
					file = f.substring(0,i);
				}
			} else {
				file = f;
			}
			int idx = file.indexOf('?');
			if (idx>0) {
				String query = file.substring(idx+1);
				file = file.substring(0,idx);
				if (query.equals("*")) {
					allParams = true;
					return;
				}
				// Pairs are split on '&' and on the first '=', so "a=1&b" gives a=1 and b="". A
				// token starting with '=' has eq 0, so the whole token becomes the name.
				StringTokenizer st = new StringTokenizer(query, "&");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int eq = token.indexOf('=');
					if (eq > 0) {
						params.put(token.substring(0,eq),token.substring(eq+1));
					} else {
						params.put(token,"");
					}
				}
			}
		} else {
			file = f;
		}
	}

	public ACFile(String f) {
		if (f.equals("/") || f.equals("/*")) {
			isFile = false;
			file = "/";
		} else if (f.endsWith("/*")) {
			isFile = false;
			file = f.substring(0,f.length()-2);
		} else if (f.endsWith("/")) {
			isFile = false;
			file = f.substring(0,f.length()-1);
		} else {
			init(f,true);
		}
	}

	public String getExt() {
		if (isFile) {
			int idx = file.lastIndexOf('/');
			int idx2 = file.lastIndexOf('.');
			// The last dot must come after the last slash and not at index 0, so "/x/y.jsp" gives
			// "jsp" and "/a.b/c" gives null.
			if (idx2 > 0 && idx < idx2) {
				return file.substring(idx2+1);
			}
		}
		return null;
	}

	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}

	/**
	 * Files sort before directories, and a non-ACFile argument gives -1. Two files with the same
	 * path compare as 0 when one is a wildcard and the other has at least one parameter. Otherwise
	 * the parameter tables decide, ordered by their string forms when unequal.
	 */
	public int compareTo(Object o) {
		if (o == null || !(o instanceof ACFile)) {
			return -1;
		}
		ACFile f = (ACFile) o;
		if (isFile) {
			if (!f.isFile) {
				return -1;
			}
			int cmp = file.compareTo(f.file);
			if (cmp == 0) {
				if (f.allParams) {
					if (params.size() > 0) {
						return 0;
					} else {
						return -1;
					}
				} else if (allParams) {
					if (f.params.size() > 0) {
						return 0;
					} else {
						return 1;
					}
				} else if (params.equals(f.params)) {
					return 0;
				} else {
					return params.toString().compareTo(f.params.toString());
				}
			} else {
				return cmp;
			}
		} else {
			if (f.isFile) {
				return 1;
			}
			return file.compareTo(f.file);
		}
	}

	/**
	 * Pairs are written in the Hashtable's enumeration order, which need not match the parsed
	 * order, and a wildcard resource prints as its bare path.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(file);
		int size = params.size();
		if (size > 0) {
			Enumeration keys = params.keys();
			sb.append('?');
			String k = (String)keys.nextElement();
			sb.append(k);
			sb.append('=');
			sb.append(params.get(k));
			if (size > 1) {
				while(keys.hasMoreElements()) {
					sb.append('&');
					k = (String)keys.nextElement();
					sb.append(k);
					sb.append('=');
					sb.append(params.get(k));
				}
			}
		}
		return sb.toString();
	}

}
