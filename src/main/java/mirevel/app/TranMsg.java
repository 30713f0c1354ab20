/*
 * Makes an XML element a msgpack message. Writing packs the element's XML text as one string.
 * Reading parses that string and keeps its root element.
 */
package mirevel.app;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.msgpack.MessagePackable;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

public class TranMsg implements MessagePackable {
	private Element body;

	public Element getBody() {
		return this.body;
	}

	public void setBody(Element body) {
		this.body = body;
	}

	@Override
	public void writeTo(Packer packer) throws IOException {
		// The body must be set before packing, because a null body throws NullPointerException
		// here.
		packer.write(this.body.asXML());
	}

	@Override
	public void readFrom(Unpacker unpacker) throws IOException {
		try {
			this.body = DocumentHelper.parseText(unpacker.readString()).getRootElement();
		} catch (DocumentException e) {
			// readFrom may only throw IOException, so parse failures are rewrapped in one.
			throw new IOException(e);
		}
	}
}
