package com.renmeno.eam;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 로그의 이름, total 값, 로그 목록을 가지고 있다.
 */
public class EAMLog implements Serializable{
	public String name;
	public long total;
	public ArrayList list;

	/**
	 * The list is kept by reference, not copied. Serialization succeeds only if its elements are
	 * serializable.
	 */
	public EAMLog(String name, long total, ArrayList list){
		this.name = name;
		this.total = total;
		this.list = list;
	}
}
