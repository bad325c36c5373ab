package com.renmeno.eam;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * 인증을 필요로 하는 html, jsp 등에 대한 ACL 제어를 위한 클래스이다.
 *
 */
public class SSOTargetControl {

	private Set _acl = new TreeSet();

	private Set _deny = new TreeSet();

	private Set _denyExtension = new TreeSet();

	boolean always = false;

	/**
	 * ACL 을 초기화한다(모두 지운다).
	 * 
	 */
	public void reset() {
		_acl.clear();
		_deny.clear();
		_denyExtension.clear();
		always = false;
	}

	/**
	 * ACL 을 설정 String 형태로 설정한다.<br>
	 * Access Denied 경로의 경우 맨 처음에 "!"를 붙여야 한다.
	 * <pre>
	 *  e.g. 설정된 URL 목록 중에서 하위 경로만 제외하고 싶다거나, 특정 확장자의
	 *       모든 경로를 escape 하고 싶은 등 특정하게 보호할 URL 을 정의할 수 있다.
	 *       
	 *       SSOTargetControl tc = new SSOTargetControl();
	 *       tc.initACL("/memberOnly,/media,!/media/free,!*.jpg");
	 * </pre>
	 * @param acl String
	 */
	public void initACL(String acl) {
		reset();
		if (acl != null) {
			// Entries are split on commas and trimmed. For example, "!*.jpg" becomes the extension
			// "jpg", "!/media/free" becomes a deny path, and "/media" becomes a protected path.
			StringTokenizer st = new StringTokenizer(acl, ",");
			while (st.hasMoreTokens()) {
				String file = st.nextToken().trim();
				// "!*." with nothing after it is not taken as an extension and falls through to a
				// deny path.
				if (file.length() > 3 && file.startsWith("!*.")) {
					_denyExtension.add(file.substring(3));
				} else {
					if (file.startsWith("!")) {
						_deny.add(new ACFile(file.substring(1)));
					} else {
						ACFile acf = new ACFile(file);
						_acl.add(acf);
					}
				}
			}
		}
		// With no protected and no deny paths, every file needs authentication. Extension-only
		// rules are then never consulted, because needAuthentication returns first.
		if (_acl.size() == 0 && _deny.size() == 0) {
			always = true;
		}
		Iterator it = _acl.iterator();
		while (it.hasNext()) {
			ACFile acf = (ACFile) it.next();
			EAMFilter.debug(Common.format(1000055, new Object[] {
					String.valueOf(acf.allParams), acf.toString() }));
		}
	}

	/**
	 * Headder 정보에 포함된 file 명을 최종 판단한다.
	 * 
	 * @param file File 명
	 * @return boolean 인증이 필요한 file 이면 true
	 */
	public boolean needAuthentication(String file) {
		if (always) { return true; }
		ACFile f = new ACFile(file);
		// The checks run in order: excluded extension, then deny paths, then protected paths. A
		// deny match wins over a protected parent, as with "/media" and "!/media/free".
		String ext = f.getExt();
		if (ext != null && _denyExtension.contains(ext)) { return false; }
		if (authorize(_deny, f)) { return false; }
		return authorize(_acl, f);
	}

	// 파일 경로 또는 그 상위 경로가 목록에 있는지 재귀적으로 확인한다.
	private boolean authorize(Set acl, ACFile file) {
		if (acl.contains(file)) {
			return true;
		} else {
			// The path is cut at its last '/'. For example, "/media/free/a.mp4" tries
			// "/media/free", then "/media", and at the root level falls back to ACFile.ALL.
			int idx = file.file.lastIndexOf('/');
			if (idx <= 0) {
				if (acl.contains(ACFile.ALL)) {
					return true;
				} else {
					return false;
				}
			} else {
				return authorize(acl, new ACFile(file.file.substring(0, idx),
						false));
			}
		}
	}

}
