/*
 * Stand-in for weibo4andriod.http.ImageItem (Sina Weibo SDK): a picture sent as a multipart part;
 * only JPEG, PNG and GIF content is taken.
 */
package weibo4andriod.http;

public class ImageItem {

	private final String name;
	private final byte[] content;

	public ImageItem(String name, byte[] content) throws Exception {
		if (content == null || content.length < 4 || !(content[0] == (byte) 0xFF && content[1] == (byte) 0xD8
				|| content[1] == 'P' && content[2] == 'N' && content[3] == 'G' || content[0] == 'G' && content[1] == 'I')) {
			throw new Exception("unsupported image format");
		}
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}
}
