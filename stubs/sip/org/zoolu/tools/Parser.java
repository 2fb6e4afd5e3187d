// Stands in for the MjSIP stack: reads white-space separated words from a string.
package org.zoolu.tools;

public class Parser {

	private String str;
	private int index;

	public Parser(String str) {
		this.str = str;
	}

	/** Skips one word. */
	public Parser skipString() {
		getString();
		return this;
	}

	/** The next word, "" at the end. */
	public String getString() {
		while (index < str.length() && Character.isWhitespace(str.charAt(index)))
			index++;
		int start = index;
		while (index < str.length() && !Character.isWhitespace(str.charAt(index)))
			index++;
		return str.substring(start, index);
	}
}
