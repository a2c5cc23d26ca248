package norriLia.simulator.gui;

import norriLia.library.ModelSpecParser;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

/**
 * Token maker of the model language read by ModelSpecParser, registered in AppFrame under the
 * syntax style "CustomToken".
 */
public class CustomToken extends AbstractTokenMaker {

    /**
     * The keywords of the parser are reserved words.
     */
    @Override
    public TokenMap getWordsToHighlight() {
        TokenMap tokenMap = new TokenMap();
        tokenMap.put(ModelSpecParser.volumeUMKeyword, Token.RESERVED_WORD);
        tokenMap.put(ModelSpecParser.timeUMKeyword, Token.RESERVED_WORD);
        tokenMap.put(ModelSpecParser.abundancesKeyword, Token.RESERVED_WORD);
        tokenMap.put(ModelSpecParser.reactionRatesKeyword, Token.RESERVED_WORD);
        return tokenMap;
    }

    /**
     * Splits one line into tokens: a comment from the comment delimiter to the end of the line,
     * white space, numbers (as "1000", "0.5" or "1e-15"), names, which are reserved words when
     * they are keywords, the arrow and the other symbols as operators, and parentheses as
     * separators.
     */
    @Override
    public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
        resetTokenList();
        char[] array = text.array;
        int end = text.offset + text.count;
        int i = text.offset;
        while (i < end) {
            int start = i;
            char c = array[i++];
            int type;
            if (ModelSpecParser.commentDelimiter.indexOf(c) == 0) {
                i = end;
                type = Token.COMMENT_EOL;
            } else if (Character.isWhitespace(c)) {
                while (i < end && Character.isWhitespace(array[i])) {
                    i++;
                }
                type = Token.WHITESPACE;
            } else if (Character.isDigit(c)) {
                while (i < end && (Character.isDigit(array[i]) || array[i] == '.')) {
                    i++;
                }
                // an exponent, with or without its sign
                if (i + 1 < end && (array[i] == 'e' || array[i] == 'E')) {
                    int digit = (array[i + 1] == '-' || array[i + 1] == '+') ? i + 2 : i + 1;
                    if (digit < end && Character.isDigit(array[digit])) {
                        i = digit;
                        while (i < end && Character.isDigit(array[i])) {
                            i++;
                        }
                    }
                }
                type = Token.LITERAL_NUMBER_FLOAT;
            } else if (ModelSpecParser.legalCharSequenceForNames.indexOf(c) >= 0) {
                while (i < end && ModelSpecParser.legalCharSequenceForNames.indexOf(array[i]) >= 0) {
                    i++;
                }
                int keyword = wordsToHighlight.get(array, start, i - 1);
                type = (keyword != -1) ? keyword : Token.IDENTIFIER;
            } else if (c == '(' || c == ')') {
                type = Token.SEPARATOR;
            } else if ("+-*=@,".indexOf(c) >= 0) {
                if (c == '-' && i < end && array[i] == '>') {
                    i++;
                }
                type = Token.OPERATOR;
            } else {
                type = Token.IDENTIFIER;
            }
            addToken(text, start, i - 1, type, startOffset + start - text.offset);
        }
        addNullToken();
        return firstToken;
    }
}
