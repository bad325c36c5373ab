// Stand-in for the RBAC engine's GroupAdvReviewFunction, written from this project's callers (EAMFilter).
package com.renmeno.tmaxrbac.interfaces;

public interface GroupAdvReviewFunction{

	Object userPermissions(String user);
}
