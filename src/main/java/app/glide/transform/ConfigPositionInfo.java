/*
 * RequestBuilder sends minWidth as "id" and minHeight as "ver", and reads url for end cards.
 */
package app.glide.transform;

import java.util.List;

@SuppressWarnings("unused")
public class ConfigPositionInfo {
    public String url;
    public int minWidth;
    public int minHeight;
    public List<String> tags;

}
