/*
 * Turns a chat message written as XML into a ChatMix. domParser parses the UTF-8 string with the
 * JDK DOM parser, walks only the direct children of the root element, and maps each text run or
 * known element name to one or more Item objects in document order. Attributes are read through
 * getXmlAttribute, which supplies a default when a value is absent or empty. Numeric attributes
 * then pass through parseInt or parseFloat, which fall back to a default on bad input, and format
 * is called once at the end.
 */
package com.minonix.iportal.xml;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.BrItem;
import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.IconItem;
import com.minonix.iportal.db.msg.content.mix.ImageItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LineItem;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.LocationItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class Dom
{
	/**
	 * Returns null if the XML cannot be parsed or read. Other runtime exceptions pass out to the
	 * caller, for example the IllegalArgumentException that URLDecoder throws on an invalid
	 * percent escape in text.
	 */
	public ChatMix domParser(String msgText)
	{
		try
		{
			Document doc;
			ByteArrayInputStream input = new ByteArrayInputStream(msgText.getBytes(Charset.forName("UTF-8")));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse external entities where the parser supports it
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder build = factory.newDocumentBuilder();
			doc = build.parse(input);
			// The root element's own name and attributes are not checked; only its children
			// matter.
			Element root = doc.getDocumentElement();
			NodeList nodes = root.getChildNodes();

			ChatMix mix = new ChatMix();
			// Default decoration, a bubble with right-angle corners, kept unless a decoration
			// element replaces it.
			ChatMix.Decoration decoration = new ChatMix.Decoration();
			decoration.setBubble(true);
			decoration.setBorderCorner("rightAngle");
			mix.setDecoration(decoration);
			List<Item> items = new ArrayList<Item>();
			mix.setItems(items);
			// Each child is tested against every branch below. A text node's name is #text, so it
			// meets only the Text branch, and unknown element names, comments and nested elements
			// produce nothing.
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node instanceof Text)
				{
					String context = node.getTextContent();
					// Normalise line endings before splitting, so "a\r\nb\rc" becomes "a\nb\nc".
					// The \r\n replacement must run first, or each \r\n would turn into two
					// breaks.
					context = context.replaceAll("\\r\\n", "\n");
					context = context.replaceAll("\\r", "\n");
					// The limit -1 keeps trailing empty pieces, so "a\nb\n" splits into a, b and
					// an empty string and yields TextItem a, BrItem, TextItem b, BrItem, giving
					// one BrItem per line break.
					String[] splits = context.split("\\n", -1);
					TextItem textItem = new TextItem();
					// The first piece is always added, even when empty, and every piece is
					// URL-decoded, so "+" becomes a space and "%41" becomes "A".
					textItem.setText(URLDecoder.decode(splits[0], "utf-8"));
					items.add(textItem);
					for (int j = 1; j < splits.length; j++)
					{
						BrItem br = new BrItem();
						items.add(br);
						TextItem textItem1 = new TextItem();
						// An empty later piece adds only the break, and the TextItem built just
						// above is dropped.
						if (splits[j].length() != 0)
						{
							textItem1.setText(URLDecoder.decode(splits[j], "utf-8"));
							items.add(textItem1);
						}
					}
				}
				if (node.getNodeName().equals("br"))
				{
					BrItem br = new BrItem();
					items.add(br);
				}
				if (node.getNodeName().equals("decoration"))
				{
					// A fresh Decoration replaces the default, so fallbacks come from the new
					// object's getters rather than from the bubble and corner set earlier; with
					// several decoration elements the last one wins.
					ChatMix.Decoration decoration1 = new ChatMix.Decoration();
					mix.setDecoration(decoration1);
					decoration1.setBgColor(getXmlAttribute(node, "bgColor", decoration1.getBgColor()));
					decoration1.setBorderCorner(getXmlAttribute(node, "borderCorner", decoration1.getBorderCorner()));
					// showBorder is true only for the exact value true. bubble is true when the
					// attribute is absent or empty, and any other value makes it false.
					decoration1.setShowBorder("true".equals(getXmlAttribute(node, "showBorder", null)));
					decoration1.setBubble("true".equals(getXmlAttribute(node, "bubble", "true")));
					decoration1.setBubbleColor(getXmlAttribute(node, "bubbleColor", null));
					// Float.parseFloat is called directly here, so a non-numeric lineSpacing
					// throws NumberFormatException out of domParser rather than falling back.
					decoration1.setLineSpacing(Float.parseFloat(getXmlAttribute(node, "lineSpacing", "0")));
				}
				if (node.getNodeName().equals("font"))
				{
					// Only the font element's attributes are read; its content is not visited.
					FontItem fontItem = new FontItem();
					fontItem.setFormat(getXmlAttribute(node, "format", fontItem.getFormat()));
					// The current size is passed as the fallback text, so an absent size keeps it,
					// while a value such as 12px fails to parse and gives 12.
					fontItem.setSize(parseInt(getXmlAttribute(node, "size", fontItem.getSize() + ""),
							12));
					fontItem.setFontColor(getXmlAttribute(node, "fontColor", fontItem.getFontColor()));
					items.add(fontItem);
				}
				if (node.getNodeName().equals("a"))
				{
					LinkItem link = new LinkItem();
					link.setFormat(getXmlAttribute(node, "format", link.getFormat()));
					link.setSize(parseInt(getXmlAttribute(node, "size", link.getSize() + ""), 12));
					link.setColor(getXmlAttribute(node, "fontColor", link.getColor()));
					link.setHref(getXmlAttribute(node, "href", null));
					// The link text is all descendant text of the a element, taken as is without
					// URL decoding.
					link.setText(node.getTextContent());
					items.add(link);
				}
				if (node.getNodeName().equals("img"))
				{
					ImageItem image = new ImageItem();
					image.setFormat(getXmlAttribute(node, "format", image.getFormat()));
					image.setSrc(getXmlAttribute(node, "src", null));
					image.setResId(getXmlAttribute(node, "resId", null));
					// Sizes become 0 when absent, empty or not an integer.
					image.setSrcHeight(parseInt(getXmlAttribute(node, "height", null), 0));
					image.setSrcWidth(parseInt(getXmlAttribute(node, "width", null), 0));
					image.setThumbHeight(parseInt(getXmlAttribute(node, "thumbHeight", null), 0));
					image.setThumbResId(getXmlAttribute(node, "thumbResId", null));
					image.setThumbSrc(getXmlAttribute(node, "thumbSrc", null));
					image.setThumbWidth(parseInt(getXmlAttribute(node, "thumbWidht", null), 0));
					items.add(image);
				}
				if (node.getNodeName().equals("line"))
				{
					LineItem line = new LineItem();
					items.add(line);
				}
				if (node.getNodeName().equals("icon"))
				{
					IconItem icon = new IconItem();
					icon.setHeight(parseInt(getXmlAttribute(node, "height", null), 0));
					icon.setEmbed(getXmlAttribute(node, "embed", null));
					icon.setFormat(getXmlAttribute(node, "format", null));
					icon.setWidth(parseInt(getXmlAttribute(node, "width", null), 0));
					icon.setSrc(getXmlAttribute(node, "src", null));
					icon.setResId(getXmlAttribute(node, "resId", null));
					items.add(icon);
				}
				if (node.getNodeName().equals("location"))
				{
					LocationItem location = new LocationItem();
					// Coordinates use the upper-case attribute names X and Y; missing or
					// unparsable values become 0.
					location.setX(parseFloat(getXmlAttribute(node, "X", null), 0));
					location.setY(parseFloat(getXmlAttribute(node, "Y", null), 0));
					location.setAddress(getXmlAttribute(node, "address", null));
					location.setScale(parseFloat(getXmlAttribute(node, "scale", null), 0));
					items.add(location);
				}
			}
			// Called once, after every child has been turned into items.
			mix.format();
			return mix;
		}
		catch (SAXException e)
		{
			// Each failure is printed, and control then falls through to return null.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns defaultVal for null or for text Float.valueOf rejects, so parseFloat("abc", 0) gives
	 * 0 and parseFloat("1.5", 0) gives 1.5.
	 */
	private float parseFloat(String str, float defaultVal)
	{
		float ret = defaultVal;
		try
		{
			if (str != null)
			{
				ret = Float.valueOf(str).floatValue();
			}
		}
		catch (NumberFormatException e)
		{
		}
		return ret;
	}

	/**
	 * Integer.valueOf accepts no surrounding spaces or decimals, so " 5" or "5.0" give defaultVal.
	 */
	private int parseInt(String str, int defaultVal)
	{
		int ret = defaultVal;
		try
		{
			if (str != null)
			{
				ret = Integer.valueOf(str).intValue();
			}
		}
		catch (NumberFormatException e)
		{
		}
		return ret;
	}

	/**
	 * Falls back to defaultVal when the node has no attributes (as with text nodes), lacks this
	 * attribute, or holds an empty value, so width="" behaves like no width at all.
	 */
	private String getXmlAttribute(Node node, String attrName, String defaultVal)
	{
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null)
		{
			Node attr = attrs.getNamedItem(attrName);
			if (attr != null)
			{
				String content = attr.getTextContent();
				if (content != null && content.length() != 0)
				{
					defaultVal = content;
				}
			}
		}
		return defaultVal;
	}

	/**
	 * These are non-static inner classes, so each instance is tied to an enclosing Dom. Line adds
	 * a size to the child list it inherits through BlockElement.
	 */
	class SElement
	{
		List<SElement> elements;
	}

	class BlockElement extends SElement
	{

	}

	class Line extends BlockElement
	{
		int size;
	}
}
