/*
 * Turns a line of marked-up text into a flat list of Token objects. parseText splits the input on
 * spaces. It strips <s> and </s> sentence markers into START_OF_SENTENCE and END_OF_SENTENCE
 * attributes. It joins the words from <t:id> through </t> into one token carrying TAG_ID. It
 * splits leading and trailing punctuation off ordinary words into separate START_SYMBOL and
 * END_SYMBOL tokens. One Token object is filled across a pass and replaced after it is added, so
 * attributes set early in a pass stay on whatever token is finally emitted.
 */
package com.torvodor.reader.lib.widget.text;

import com.torvodor.reader.lib.widget.text.ClickableTextView.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextParser {

	@SuppressWarnings("unused")
	private static final String TAG = TextParser.class.getSimpleName();

	public static final Pattern SENTENCE_START_TAG_PATTERN = Pattern
			.compile("(<s>)(.*)");

	public static final Pattern SENTENCE_END_TAG_PATTERN = Pattern
			.compile("(.*)(</s>)");

	/**
	 * Matches a whole link inside one space-free word; group 1 is the optional id, null when the
	 * tag is written as <t:>, and group 2 is the linked text.
	 */
	public static final Pattern LINK_TAG_PATTERN = Pattern
			.compile("<t:([^:>\\s]+)?>(.*)</t>");

	public static final Pattern LINK_START_TAG_PATTERN = Pattern
			.compile("<t:([^:>\\s]+)?>(.*)");

	public static final Pattern LINK_END_TAG_PATTERN = Pattern
			.compile("(.*)</t>");

	/**
	 * The rest after the leading punctuation may be empty, so a word made only of punctuation is
	 * taken whole as a start symbol.
	 */
	public static final Pattern SYMBOL_START_PATTERN = Pattern
			.compile("^([\\.\\?!,:\"'\\(\\)\\[\\]]+)(.*)");

	/**
	 * Needs at least one non-punctuation character before the trailing run, so for "hello)." group
	 * 1 is "hello" and group 2 is ")."; an all-punctuation string never matches.
	 */
	public static final Pattern SYMBOL_END_PATTERN = Pattern
			.compile("(.*[^\\.\\?!,:\"'\\(\\)\\[\\]]+)([\\.\\?!,:\"'\\(\\)\\[\\]]+)$");

	public static final Pattern SYMBOL_PATTERN = Pattern
			.compile("^[\\.\\?!,:\"'\\(\\)\\[\\]]+$");

	/**
	 * True only when the whole string is one or more of the listed punctuation characters; an
	 * empty string gives false.
	 */
	public static final boolean isSymbol(String symbol) {
		Matcher symbolMatcher = SYMBOL_PATTERN.matcher(symbol);
		if (symbolMatcher.find()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty list for null input. Example: "<s>Hello, <t:w1>big dog</t>.</s>" gives
	 * "Hello," with START_OF_SENTENCE (punctuation is not split off sentence-marked words), then
	 * "big dog" with TAG_ID w1 and END_OF_SENTENCE, then "." as END_SYMBOL.
	 */
	public static final List<Token> parseText(String textWithTag) {
		List<Token> line = new ArrayList<Token>();
		if (textWithTag == null) {
			return line;
		}
		StringTokenizer st = new StringTokenizer(textWithTag, " ");
		StringBuilder linkText = new StringBuilder();
		Token token = new Token();
		boolean isLink = false;
		while (st.hasMoreTokens()) {
			String text = st.nextToken();
			token.setToken(text);
			boolean isSentence = false;

			// check sentence start tag
			Matcher sentenceStartTagMatcher = SENTENCE_START_TAG_PATTERN.matcher(text);
			if (sentenceStartTagMatcher.find()) {
				// START_OF_SENTENCE
				text = sentenceStartTagMatcher.group(2);
				token.setToken(text);
				token.addAttribute("START_OF_SENTENCE", true);
				isSentence = true;
			}

			// check sentence end tag
			Matcher sentenceEndTagMatcher = SENTENCE_END_TAG_PATTERN.matcher(text);
			if (sentenceEndTagMatcher.find()) {
				// END_OF_SENTENCE
				text = sentenceEndTagMatcher.group(1);
				token.setToken(text);
				token.addAttribute("END_OF_SENTENCE", true);
				isSentence = true;
			}

			// check link
			Matcher linkTagMatcher = LINK_TAG_PATTERN.matcher(text);
			// A link opened and closed in one word: text before the tag and after </t> become
			// separate symbol tokens, so "(<t:a>cat</t>)," yields "(", "cat" and ")," in that
			// order.
			if (linkTagMatcher.find()) {
				isLink = false;
				addSymbolToken(line, text.substring(0, linkTagMatcher.start()), "START_SYMBOL");
				String suffix = text.substring(linkTagMatcher.end());
				String idKey = linkTagMatcher.group(1);
				text = linkTagMatcher.group(2);
				token.setToken(text);
				token.addAttribute("TAG_ID", idKey);
				line.add(token);
				addSymbolToken(line, suffix, "END_SYMBOL");

				token = new Token();
				linkText = new StringBuilder();

				continue;
			}

			// check link start tag
			Matcher linkStartTagMatcher = LINK_START_TAG_PATTERN
					.matcher(text);
			// Opens a multi-word link: the first word goes into linkText, and isSentence is set so
			// the branches below neither add the token nor split its punctuation.
			if (linkStartTagMatcher.find()) {
				isLink = true;
				String idKey = linkStartTagMatcher.group(1);
				text = linkStartTagMatcher.group(2);
				token.addAttribute("TAG_ID", idKey);
				if (isLink) linkText.append(text);
				isSentence = true;
			}

			// check link end tag
			Matcher linkEndTagMatcher = LINK_END_TAG_PATTERN.matcher(text);
			// Closes a link: the last word is appended after a space and the joined text becomes
			// the token's text, so a three-word link comes out as one token keeping every
			// attribute gathered since it opened.
			if (linkEndTagMatcher.find()) {
				String lastLinkWord = linkEndTagMatcher.group(1);
				if (isLink) {
					linkText.append(" ");
					linkText.append(lastLinkWord);
				}
				token.setToken(linkText.toString());
				line.add(token);
				addSymbolToken(line, text.substring(linkEndTagMatcher.end()), "END_SYMBOL");
				isLink = false;
				token = new Token();
				linkText = new StringBuilder();

				continue;
			}

			// Middle words of an open link only extend linkText and are not emitted on their own.
			if (isLink && !isSentence) {
				linkText.append(" ");
				linkText.append(text);
			} else if (!isLink && isSentence) {
				// Reached for sentence-marked words outside links, which are added whole.
				line.add(token);
				token = new Token();
			} else {
				// Reached for plain words, and for the first word of a link, which this check
				// skips so it stays pending.
				if (!isSentence) {
					// check leading symbols
					Matcher symbolStartMatcher = SYMBOL_START_PATTERN
							.matcher(text);
					boolean symbolMatch = false;
					boolean startSymbolMatch = false;
					boolean endSymbolMatch = false;
					if (symbolStartMatcher.find()) {

						String matchedText = symbolStartMatcher.group(1);
						text = symbolStartMatcher.group(2);
						token = new Token();
						token.addAttribute("START_SYMBOL", true);
						token.setToken(matchedText);
						line.add(token);
						symbolMatch = true;
						startSymbolMatch = true;
					}

					// check trailing symbols
					Matcher symbolEndMatcher = SYMBOL_END_PATTERN
							.matcher(text);
					if (symbolEndMatcher.find()) {

						symbolMatch = true;
						endSymbolMatch = true;
						String word = symbolEndMatcher.group(1);
						String trailingSymbols = symbolEndMatcher.group(2);
						Token wordToken = new Token();
						wordToken.setToken(word);
						line.add(wordToken);

						Token endSymbolToken = new Token();
						endSymbolToken.addAttribute("END_SYMBOL", true);
						endSymbolToken.setToken(trailingSymbols);
						line.add(endSymbolToken);

						token = new Token();
						symbolMatch = true;

					}

					// Only leading punctuation matched, so the remainder is added as a plain word;
					// for an all-punctuation word the remainder is empty and nothing more is
					// added.
					if (startSymbolMatch && !endSymbolMatch && text.length() > 0) {
						token = new Token();
						token.setToken(text);
						line.add(token);

						token = new Token();

					} else if (!symbolMatch) {
						// No punctuation on either side, so the word goes in unchanged.
						line.add(token);
						token = new Token();
					}
				}
			}

		}
		return line;
	}

	/**
	 * Adds nothing for an empty string, so a link with no text around it yields no empty symbol
	 * tokens.
	 */
	private static void addSymbolToken(List<Token> line, String symbol, String attribute) {
		if (symbol.length() > 0) {
			Token symbolToken = new Token();
			symbolToken.addAttribute(attribute, true);
			symbolToken.setToken(symbol);
			line.add(symbolToken);
		}
	}

}
