package com.syvirel.pivot.mdx.parser.impl;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;

/**
 * Utility version of the {@link ANTLRStringStream} that ignores case.
 * Used for ANTLR lookup of MDX tokens ignoring the case.
 * 
 * 
 */
public class IgnoreCaseANTLRStringStream extends ANTLRStringStream {
   
	public IgnoreCaseANTLRStringStream() {
		super();
	}

	public IgnoreCaseANTLRStringStream(String input) {
		super(input);
	}

	public IgnoreCaseANTLRStringStream(char[] data, int numberOfActualCharsInArray) {
		super(data, numberOfActualCharsInArray);
	}

    
	@Override
	public int LA(int i) {
		int val = super.LA(i);
		// 0 and EOF pass through unchanged. Casting EOF (-1) to char would otherwise turn it into
		// a valid character and hide the end of input.
		if (val == 0 || val == CharStream.EOF) {
			return val;
		}
		// Only lookahead is upper-cased, so the grammar sees keywords in upper case whatever case
		// the input uses.
		return Character.toUpperCase((char) val);
	}

}
