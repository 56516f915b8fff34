/*
 * Holds a TokenService and reads a token candidate from a content Uri as the first line of UTF-8
 * text. Each way the read can fail becomes its own TokenError type.
 */
package space.lorvovo.schluessel.token;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public final class TokenReadService {

    public final TokenService tokenService;

    public TokenReadService(final TokenService tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * Reads the first line of the file as UTF-8. Every failure is thrown as a TokenError; the
     * content itself is checked when it is stored.
     */
    public static String readTokenFromFile(final Context context, final Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, Charset.forName("UTF-8").newDecoder()));
            // The line terminator is dropped, and an empty stream gives null.
            return reader.readLine();
        } catch (final FileNotFoundException e) {
            // These subclass catches come before the IOException catch, which takes any other read
            // or close failure.
            throw new TokenError(TokenError.Type.FILE_NOT_FOUND);
        } catch (final UnsupportedCharsetException e) {
            throw new TokenError(TokenError.Type.UNSUPPORTED_ENCODING);
        } catch (final CharacterCodingException e) {
            throw new TokenError(TokenError.Type.WRONG_ENCODING);
        } catch (final IOException e) {
            throw new TokenError(TokenError.Type.IO_PROBLEM);
        }
    }
}
