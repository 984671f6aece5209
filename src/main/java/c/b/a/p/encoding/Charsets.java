/*
 * Holds a shared UTF-8 Charset constant, looked up once when the interface is initialized.
 */
package c.b.a.p.encoding;

import java.nio.charset.Charset;

public interface Charsets {
    Charset UTF8 = Charset.forName("UTF-8");
}
