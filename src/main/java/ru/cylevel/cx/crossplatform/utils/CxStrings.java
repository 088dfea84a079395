/*
 * Splits a string on a literal separator without regular expressions: it records each separator
 * position in a growing int array, then cuts the substrings between them.
 */
package ru.cylevel.cx.crossplatform.utils;

public class CxStrings {

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final int DEFAULT_SPLIT_ARRAY_LENGTH = 16;

    public static String [] split(String source_, String separator_) {
        if(source_ == null)
            throw new RuntimeException();

        if(separator_ == null)
            throw new RuntimeException();

        // An empty source gives the shared empty array; an empty separator, or one longer than the
        // source, gives the source as the only element.
        if(source_.length() == 0)
            return EMPTY_STRING_ARRAY;
        
        int separatorLength = separator_.length();

        if(separatorLength == 0)
            return new String[] {source_};

        int sourceLength = source_.length();

        if(separatorLength > sourceLength)
            return new String[] {source_};

        int curPosition = 0;

        int currentArrayLength = Math.min(sourceLength, DEFAULT_SPLIT_ARRAY_LENGTH);
        int [] positions = new int[currentArrayLength];
        int count = 0;
        while(true) {
            int position = source_.indexOf(separator_, curPosition);
            if(-1 == position) {
                break;
            }
            // The search resumes after the match, so matches never overlap: "aaa" split on "aa"
            // gives "" and "a".
            curPosition = position + separatorLength;
            if(count >= currentArrayLength) {
                currentArrayLength *= 2;
                positions = CxArrays.copyOf(positions, currentArrayLength);
            }
            positions[count++] = position;
        }

        // место под конец строки
        if(count >= currentArrayLength) {
            positions = CxArrays.copyOf(positions, currentArrayLength + 1);
        }

        positions[count++] = sourceLength;

        String [] result = new String[count];

        int prevIndex = 0;
        for (int i = 0; i < count; i++) {
            int curIndex = positions[i];
            // Adjacent separators and a separator at either end yield empty strings: "a,,b," gives
            // "a", "", "b", "".
            result[i] = source_.substring(prevIndex, curIndex);

            // Передвигаем позицию с учетом длинны разделителя
            prevIndex = curIndex + separatorLength;
        }

        return result;
    }
}
