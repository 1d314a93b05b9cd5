/*
 * Holds three strings, each starting empty rather than null.
 */
package com.syvoria.unica;

public class TextTriple
{
	String first;
	String second;
	String third;

	public TextTriple()
	{
		first = "";
		second = "";
		third = "";
	}
}
