package form;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Variable;

/**
 * An image to be displayed in a form.  The image can be changed by
 * accessing the variable associated with this item.
 */
final class ImageField extends ImageItem implements Variable {
/**
 * The location of the data
 */
    private String source;
    
/**
 * Construct an image.
 */
    ImageField (String name, Image img, int layout, String altText, 
		String source)
    {
	super (name, img, layout, altText);
	this.source = source;
    }

/** Get the value of the variable. */
    public String getValue ()
    {
	return source;
    }

/** Set the URL for the latest image. */
    public void setValue (String url)
    {
	// The source is set before loading. After a failed load, getValue returns the new url while
	// the old image stays on screen.
	source = url;

	try {
	    ByteData bd = ClientRegistry.loadSource (source, false);
	    // Only bd.length bytes, starting at bd.offset, are decoded.
	    Image img = Image.createImage (bd.data, bd.offset, bd.length);
	    setImage (img);
	} catch (IOException e) {
	    throw new ClientException (ClientException.TYPE_IO, e);
	}
    }
}
