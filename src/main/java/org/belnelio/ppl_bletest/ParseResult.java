/*
 * Holds a parse outcome: hasError, false until set, and errorMessage.
 */
package org.belnelio.ppl_bletest;

public class ParseResult {
		public String errorMessage;
		public Boolean hasError;
		
		public ParseResult() {
			this.hasError = false;
		}
}
