package chat.chipter.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Bounded SSE parser with spec line endings, comments, UTF-8 BOM, LF/CR normalization,
 * and interior-NUL rejection.
 */
final class CallEventParser {
    static final int MAX_LINE = 8 * 1024;
    static final int MAX_FRAME = 16 * 1024;
    static final int MAX_FIELDS = 128;

    interface Sink {
        void event(String kind, String id, String body) throws IOException;
        void retry(int milliseconds);
    }

    private CallEventParser() {
    }

    static void read(InputStream input, Sink sink) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        StringBuilder data = new StringBuilder();
        String kind = "message";
        String id = null;
        boolean first = true;
        boolean previousCarriage = false;
        int frame = 0;
        int fields = 0;
        boolean hasData = false;
        int value;
        while ((value = input.read()) != -1) {
            if (previousCarriage) {
                previousCarriage = false;
                if (value == '\n') {
                    continue;
                }
            }
            frame++;
            if (frame > MAX_FRAME) {
                throw new IOException("Event frame limit");
            }
            if (value == '\r' || value == '\n') {
                previousCarriage = value == '\r';
                String text = decode(line.toByteArray());
                line.reset();
                if (first) {
                    if (text.startsWith("\uFEFF")) {
                        text = text.substring(1);
                    }
                    first = false;
                }
                boolean last = text.isEmpty();
                if (last) {
                    if (hasData) {
                        String body = data.length() == 0 ? "" :
                                data.substring(0, data.length() - 1);
                        sink.event(kind, id, body);
                    }
                    data.setLength(0);
                    kind = "message";
                    id = null;
                    hasData = false;
                    frame = 0;
                    fields = 0;
                    continue;
                }
                fields++;
                if (fields > MAX_FIELDS) {
                    throw new IOException("Event field limit");
                }
                if (text.charAt(0) == ':') {
                    continue;
                }
                int separator = text.indexOf(':');
                String field = separator < 0 ? text :
                        text.substring(0, separator);
                String fieldValue = separator < 0 ? "" :
                        text.substring(separator + 1);
                if (fieldValue.startsWith(" ")) {
                    fieldValue = fieldValue.substring(1);
                }
                switch (field) {
                    case "event":
                        if (fieldValue.length() > 80) {
                            throw new IOException("Event type limit");
                        }
                        kind = fieldValue;
                        break;
                    case "data":
                        data.append(fieldValue).append('\n');
                        hasData = true;
                        break;
                    case "id":
                        if (fieldValue.length() > 64 ||
                                fieldValue.indexOf('\u0000') >= 0) {
                            throw new IOException("Event ID limit");
                        }
                        id = fieldValue;
                        break;
                    case "retry":
                        if (fieldValue.matches("[0-9]{1,8}")) {
                            sink.retry((int) Math.max(2000L,
                                    Math.min(60000L, Long.parseLong(fieldValue))));
                        }
                        break;
                    default:
                }
                continue;
            }
            if (line.size() >= MAX_LINE) {
                throw new IOException("Event line limit");
            }
            line.write(value);
        }
    }

    private static String decode(byte[] value) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value))
                .toString();
    }
}
