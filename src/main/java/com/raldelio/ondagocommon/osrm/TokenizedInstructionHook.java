package com.raldelio.ondagocommon.osrm;

/**
 * Hook allowing a caller to replace an instruction token with a different text.
 * <p>
 * A caller can replace an original token by implementing the
 * {@link #change(java.lang.String) change} method and returning a different value.
 * 
 */
public interface TokenizedInstructionHook {
	
	/**
	 * Provides an opportunity to replace a token's value with another text.
	 * 
	 * @param token
	 *            the token being read from the input string.
	 * @return the replacement string for the provided token, this method can return the original
	 *         string to have the token value render without change.
	 */
	String change(final String token);
}
