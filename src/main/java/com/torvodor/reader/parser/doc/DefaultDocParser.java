/*
 * Turns an article page's HTML into a copy in which words and dictionary idioms are wrapped in
 * links that call searchDictionary, and stores both the plain and the tagged article HTML on the
 * SmartDocument. parse hands the jsoup tree to parseContent, which takes the first "full-art"
 * element and passes it to tagContent. tagContent cuts that HTML into text runs between tags and
 * sends each run to appendTag, which first lets appendIdiomTag wrap idiom matches and then wraps
 * the remaining single words. Runs that follow an opening a, script or button tag stay untagged
 * until a closing one. The two optional dictionaries are set by the constructors and only read by
 * the tagging methods.
 */
package com.torvodor.reader.parser.doc;

import com.torvodor.reader.lib.nlp.RegexDictionary;
import com.torvodor.reader.model.SmartDocument;
import com.torvodor.reader.parser.ParseException;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DefaultDocParser implements DocParser {

    /**
     * Matches one opening, closing or self-closing tag with optional attributes; tagContent skips
     * any text run in which it finds one.
     */
    protected static final Pattern HTML_TAG_PATTERN = Pattern.compile("<(/)?([a-zA-Z0-9]*)(\\s[a-zA-Z0-9]*=[^>]*)?(\\s)*(/)?>");
    /**
     * A run has no angle brackets, begins after a '>' or at the start, and stops at the next '<'
     * because of the lazy quantifier; the whole string matches when it holds no tag, and runs
     * between adjacent tags are empty.
     */
    protected static final Pattern CONTENT_PATTERN = Pattern.compile("(?<=>)([^<>]*?)(?=<)|(?<=^)([^<>]*?)(?=<)|(?<=^)([^<>]*?)(?=$)");
    protected static final Pattern ALPHABET_PATTERN = Pattern.compile("[a-zA-Z]");
    /**
     * Group 1 is the word without its quotes and trailing punctuation: "\"end-of-day,\"" yields
     * end-of-day, since hyphens and dots are only allowed between word characters.
     */
    protected static final Pattern WORD_PATTERN = Pattern.compile("['\"]*([\\w]+[\\w\\-\\.]*[\\w]+|[\\w]+)['\",\\.\\?\\!]*");
    /**
     * Tested against the HTML that follows a text run, to tell whether the next run sits inside a
     * link, script or button.
     */
    protected static final Pattern IGNORE_START_TAG_PATTERN = Pattern.compile("^(<a |<script|<button)");
    protected static final Pattern IGNORE_END_TAG_PATTERN = Pattern.compile("^(</a>|</script>|</button>)");

    /**
     * Either may stay null: no idiom dictionary skips idiom tagging, and no stopword dictionary
     * lets every word with a letter be tagged.
     */
    protected RegexDictionary mIdiomDic = null;
    protected RegexDictionary mStopwordDic = null;

    public DefaultDocParser() {
    }

    public DefaultDocParser(RegexDictionary dic) {
        this.mIdiomDic = dic;
    }

    public DefaultDocParser(RegexDictionary idiomDic, RegexDictionary stopwordDic) {
        this.mIdiomDic = idiomDic;
        this.mStopwordDic = stopwordDic;
    }

    @Override
    public SmartDocument parse(SmartDocument doc) throws ParseException {

        if( doc.isParseCompleted() ) return doc;

        Document jDoc = Jsoup.parse(doc.getHtml());

        parseContent(jDoc, doc);

        return doc;
    }

    protected void parseContent(Document jDoc, SmartDocument doc) throws ParseException {
        Elements elms = jDoc.getElementsByClass("full-art");

        // Without a full-art element the call fails and the document stays unmarked, so a later
        // parse tries again.
        if( elms.size() == 0 ) {
            throw new ParseException("Content element[full-art] was not found!");
        }
        Element content = elms.first();

        // The plain HTML is stored first because tagContent strips scripts and style attributes
        // from this same element.
        doc.setContentHtml(content.html());
        doc.setTaggedContentHtml(tagContent(content));

        doc.setParseCompleted(true);

        System.err.println("*** tagged content = "+doc.getTaggedContentHtml());
    }

    /**
     * Returns the article's script and noscript markup, a space, then the article HTML with each
     * eligible run replaced by appendTag's output; any exception becomes a ParseException.
     */
    protected String tagContent(Element content) throws ParseException {

        try {

            // Elements whose style is exactly "display: none;" lose the attribute and so are shown
            // in the tagged copy.
            content.getElementsByAttributeValue("style", "display: none;").removeAttr("style");


            StringBuffer taggedHtml = new StringBuffer();

            StringBuffer adHtml = new StringBuffer();

            // Scripts are saved before removal, so they lead the result but their text is never
            // tagged.
            adHtml.append(content.select("script").outerHtml()).append( content.select("noscript").outerHtml());
            content.select("script").remove();
            content.select("noscript").remove();

            String contentHtml = content.html().replaceAll("\n", "");

            Matcher contentMatcher = CONTENT_PATTERN.matcher(contentHtml);
            StringBuffer contentBuffer = new StringBuffer();

            Matcher matcher = null;
            Matcher startTagMatcher = null;
            Matcher endTagMatcher = null;

            boolean isIgnore = false;
            String nextStr = null;

            // For "Hi <a href=x>go</a> yo<br>": "Hi " is tagged and the "<a " after it sets
            // isIgnore, "go" is left alone and the "</a>" after it clears the flag, then " yo" is
            // tagged.
            while(contentMatcher.find()) {

                System.out.println("*** text["+contentMatcher.start()+", "+contentMatcher.end()+"] = "+contentMatcher.group());

                // The rest of the HTML begins with the tag that ends this run, which sets isIgnore
                // for the runs after it.
                nextStr= contentHtml.substring(contentMatcher.end());

                matcher = HTML_TAG_PATTERN.matcher(contentMatcher.group());

                // '$' and '\' are masked so appendReplacement treats them literally
                if( !matcher.find() && !isIgnore ) {
                    contentMatcher.appendReplacement(contentBuffer, appendTag(contentMatcher.group()).replaceAll("\\$", "TAG_DOLLAR").replaceAll("\\\\","TAG_BACKSLASH"));
                }

                startTagMatcher = IGNORE_START_TAG_PATTERN.matcher(nextStr);
                endTagMatcher = IGNORE_END_TAG_PATTERN.matcher(nextStr);

                // A start tag nested inside an ignored element keeps the flag set, and the first
                // end tag of any of the three kinds clears it.
                if( startTagMatcher.find() ) {
                    isIgnore = true;
                    System.err.println("*** ignore start tag = "+startTagMatcher.group());
                    continue;

                } else if( endTagMatcher.find() ) {
                    isIgnore = false;
                    System.err.println("*** ignore end tag = "+endTagMatcher.group());
                    continue;
                }
            }
            // Runs that were not replaced still appear, because appendReplacement and appendTail
            // copy all text since the last replacement.
            contentMatcher.appendTail(contentBuffer);

            taggedHtml.append(adHtml.toString()).append(" ").append(contentBuffer.toString());

            // Restores the masked characters, then escapes every single quote as \', including the
            // ones inside the generated links.
            return taggedHtml.toString().replaceAll("TAG_DOLLAR", "\\$").replaceAll("TAG_BACKSLASH", "\\\\").replaceAll("'", "\\\\'");

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ParseException(ex.getMessage(), ex);
        }
    }

    /**
     * Wraps each whitespace-separated word of a plain text run in a tag-word link, after
     * appendIdiomTag has wrapped idioms; tokens belonging to an idiom link are copied as they are.
     */
    protected final String appendTag(String input) throws ParseException {

        try {

            StringBuilder newStr = new StringBuilder();

            // The -1 limit keeps empty tokens from repeated or trailing whitespace, and each of
            // them still emits a space below, so gaps between words keep their length.
            String[] tokenList = appendIdiomTag(input).split("\\s",-1);

            boolean isAnchor = false;
            for(String token : tokenList) {

                // An idiom link spans several tokens, so the flag is set on the token holding "<a"
                // and cleared only after the token holding "</a>".
                if( token.indexOf("<a") >= 0 ) isAnchor = true;

                String newToken = null;

                // Only tokens with an ASCII letter that the stopword dictionary, if present, gives
                // no counts for are tagged, so "1" or "$" stays plain.
                if( !isAnchor && !token.equals("") && ALPHABET_PATTERN.matcher(token).find() && (mStopwordDic == null || mStopwordDic.getCounts(token).size() == 0)) {

                    String word = token;
                    Matcher matcher = WORD_PATTERN.matcher(token);
                    // The link searches the trimmed word while the visible text keeps the token's
                    // quotes and punctuation.
                    if( matcher.find() ) word = matcher.group(1);

                    newToken = "<a href=\"javascript:searchDictionary('"+word+"');\" class='tag-word'>"+token+"</a>";
                    System.out.println("*** tagged token = "+newToken);
                }
                if( newStr.toString().length() > 0 || token.equals("") ) newStr.append(" ");
                if( newToken != null ) newStr.append(newToken);
                else newStr.append(token);

                if( token.indexOf("</a>") >= 0 ) isAnchor = false;
            }

            return newStr.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ParseException("Error occurs in appendTag(String plainText) method: " + ex.getMessage(), ex);
        }
    }


    /**
     * For each dictionary pattern, wraps every non-null capture group that has no leading or
     * trailing space in a tag-idiom link keyed by the entry, keeping the text between groups; with
     * groups "not only" and "but also" in "not only world's oh, but also", both get links with the
     * same key and " world's oh, " stays between them.
     */
    protected String appendIdiomTag(String input) throws ParseException {

        String newInput = input;

        if( mIdiomDic == null ) return input;

        try {

            // Patterns run one after another on the growing result, so a later idiom's anchor
            // check sees the links made by earlier ones.
            Map<String,Pattern> patternMap = mIdiomDic.matchPatterns(input);
            Iterator<Map.Entry<String,Pattern>> it = patternMap.entrySet().iterator();

            while( it.hasNext() ) {
                Map.Entry<String,Pattern> entry = it.next();
                String key = entry.getKey();
                Pattern pattern = entry.getValue();
                Matcher matcher = pattern.matcher(newInput);

                StringBuffer buff = new StringBuffer();

                String newStr = null;
                int startIdx, endIdx;
                while(matcher.find()) {

                    startIdx = -1;
                    endIdx = -1;
                    int cnt = matcher.groupCount();
                    System.out.println("match = "+matcher.group());

                    StringBuilder builder = new StringBuilder();

                    // Both start at the match start; end then moves to the end of each group used,
                    // marking where the next gap begins.
                    int start = matcher.start();
                    int end = matcher.start();

                    for(int i=1; i<=cnt; i++) {
                        if( matcher.group(i) != null && !matcher.group(i).startsWith(" ") && !matcher.group(i).endsWith(" ")) {

                            startIdx = matcher.start(i);
                            endIdx = matcher.end(i);

                            if( startIdx > start && end<startIdx) {
                                String subStr = newInput.substring(end, startIdx);
                                builder.append(subStr);
                            }

                            // A group counts as inside a link when the last "<a href" before it
                            // comes after the last "</a>".
                            int startIdx2 = newInput.substring(0, startIdx).lastIndexOf("<a href");
                            int endIdx2 = newInput.substring(0, startIdx).lastIndexOf("</a>");

                            // tag only when not inside an existing anchor
                            if( startIdx2 < endIdx2 || (startIdx2 < 0 && endIdx2 < 0) ) {
                                newStr = "<a href=\"javascript:searchDictionary('"+key+"');\" class='tag-idiom'>"+matcher.group(i)+"</a>";
                                builder.append(newStr);
                            } else {
                                builder.append(matcher.group(i));
                            }
                            end = endIdx;
                        }
                    }

                    matcher.appendReplacement(buff, Matcher.quoteReplacement(builder.toString()));
                }
                matcher.appendTail(buff);

                newInput = buff.toString();
            }
            return newInput;

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ParseException("Error occurs in appendIdiomTag(String plainText) method: " + ex.getMessage(), ex);
        }
    }

    /**
     * True when selecting tagname in elm finds at least one element.
     */
    protected boolean hasTag(Element elm, String tagname) {
        Elements els = elm.select(tagname);
        return (els != null && els.size() >0);
    }

    /**
     * Manual run: loads both dictionaries, then parses a sample whose full-art div holds a link, a
     * "not only … but also" phrase, '$' and a backslash; results show only in the debug output.
     */
    public static void main(String[] args) throws Exception {

        RegexDictionary.init("idiomsen", "/Users/user/Documents/workspace/torvodor-android-reader/app/src/main/res/raw/idiomsen.dic");
        RegexDictionary.init("stopwordsen", "/Users/user/Documents/workspace/torvodor-android-reader/app/src/main/res/raw/stopwordsen.dic");

        RegexDictionary idiomDic = RegexDictionary.getInstance("en", "idioms");
        RegexDictionary stopwordDic = RegexDictionary.getInstance("en", "stopwords");

        DocParser parser = new DefaultDocParser(idiomDic, stopwordDic);

        SmartDocument doc = new SmartDocument();

        doc.setHtml("<html><head><script>...</script></head><body><script>adsfasdf </script> <div class=\"full-art\">Hello's on his own not only world's oh, but also country in test1 in test2 in front of test3<a href=\"www.news.com\">test</a> $ 1 For Ukrainians, however, the battle nearly a century ago was a singular event not only in World War I, but also in a longer conflict with Russia that rumbles on today at the eastern end of their country.<p>\u201cNow <span>Graphic</span>aaa<span>In \\Iraq - $Crisis a Tangle of Alliances and Enmities</span><i class=\"icon icon-share\"></i><span>Share</span></a>footer</div></body></html>");

        try {
            doc = parser.parse(doc);

        } catch (ParseException ex){
            ex.printStackTrace();
        }
    }
}
