/*
 * Holds the ordered items of a mixed message and its decoration. format copies the style of each
 * font item into the text items that follow it. ItemDialogMixLayout then lays out and draws the
 * items and paints the decoration.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.LinkItem;
import com.minonix.iportal.db.msg.content.mix.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a mixed message (content type 20): its items in order, and how the message is
 * decorated. Chat.getChatMix reads it from the message XML through Dom.
 */
public class ChatMix {

	/**
	 * Order matters: format and the layout both walk the list from first to last.
	 */
	private List<Item> items = new ArrayList<Item>();
	private Decoration decoration;

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

	/**
	 * Gives each text item the style of the font item before it. Links keep their own style.
	 */
	public void format() {
		FontItem font = null;
		for (Item item : items) {
			if (item instanceof FontItem) {
				font = (FontItem) item;
			} else if (font != null && item instanceof TextItem && !(item instanceof LinkItem)) {
				font.apply((TextItem) item);
			}
		}
	}

	/**
	 * Background and bubble of a mixed message. borderCorner is "rightAngle" or "roundAngle",
	 * lineSpacing the extra space between lines in dp.
	 */
	public static class Decoration {

		/**
		 * Parsed by Color.parseColor in ItemDialogMixLayout; null or an unparseable value gives a
		 * transparent background.
		 */
		private String bgColor;
		private String borderCorner;
		private boolean showBorder;
		private boolean bubble;
		private String bubbleColor;
		/**
		 * Multiplied by the screen density in ItemDialogMixLayout, so 4 at density 2 gives 8
		 * pixels between lines.
		 */
		private float lineSpacing;

		public String getBgColor() {
			return bgColor;
		}

		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}

		public String getBorderCorner() {
			return borderCorner;
		}

		public void setBorderCorner(String borderCorner) {
			this.borderCorner = borderCorner;
		}

		public boolean isShowBorder() {
			return showBorder;
		}

		public void setShowBorder(boolean showBorder) {
			this.showBorder = showBorder;
		}

		public boolean isBubble() {
			return bubble;
		}

		public void setBubble(boolean bubble) {
			this.bubble = bubble;
		}

		public String getBubbleColor() {
			return bubbleColor;
		}

		public void setBubbleColor(String bubbleColor) {
			this.bubbleColor = bubbleColor;
		}

		public float getLineSpacing() {
			return lineSpacing;
		}

		public void setLineSpacing(float lineSpacing) {
			this.lineSpacing = lineSpacing;
		}
	}
}
