/*
 * Byte codes for a three-way outcome: accept (1), deny (-1), not acceptable (0).
 */
package com.renmeno.eam;

public interface Restriction 
{
	byte NOTACCEPTABLE  = 0;
	byte ACCEPT	 		= 1;	
	byte DENY			= -1;
}
