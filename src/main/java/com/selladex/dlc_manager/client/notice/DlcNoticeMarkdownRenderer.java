/*
 * Turns Markdown into a single styled Component and wraps it into lines for a given width. It also
 * reports, per wrapped line, whether that line is a rule or a heading and how tall it should be.
 * Blocks from the commonmark parser are joined with newlines. Text nodes also handle ++underline++
 * and § or & legacy codes. Headings and thematic breaks tag their style with HEADING_MARKER plus
 * the level, or with HR_MARKER. Those tags stay on each character after wrapping, so isHrLine,
 * getHeadingScale and getLineHeight can read them back from a wrapped line.
 */
package com.selladex.dlc_manager.client.notice;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Markdown 渲染器
 * 提供将 Markdown 文本渲染为 Minecraft Component 的功能
 * 支持标题、列表、引用、强调、删除线、链接、代码、分隔线等常用语法
 */
public final class DlcNoticeMarkdownRenderer {

	/**
	 * The heading level follows this prefix, as in "__dlc_heading__:2". extractHeadingLevel parses
	 * it back out.
	 */
	private static final String HEADING_MARKER = "__dlc_heading__:";
	/**
	 * Set only on the single space that stands for a thematic break, so a wrapped line carrying it
	 * can be recognised as a rule line.
	 */
	private static final String HR_MARKER = "__dlc_hr__";
	/**
	 * One parser is shared by all calls. The strikethrough extension makes ~~text~~ produce
	 * Strikethrough nodes.
	 */
	private static final Parser MARKDOWN_PARSER = Parser.builder()
		.extensions(List.of(StrikethroughExtension.create()))
		.build();

	private DlcNoticeMarkdownRenderer() {
	}

	/**
	 * 将 Markdown 文本按宽度自动换行
	 *
	 * @param font Minecraft 字体渲染器
	 * @param markdown Markdown 源文本
	 * @param width 最大宽度
	 * @return 格式化后的文本行列表
	 */
	public static List<FormattedCharSequence> wrapMarkdown(Font font, String markdown, int width) {

		// Null or blank input gives an empty list, not one empty line.
		if (font == null || markdown == null || markdown.isBlank()) {

			return List.of();
		}

		Component component = renderMarkdown(markdown);
		// Clamping keeps a zero or negative width from reaching the wrap call, which then gets a
		// width of at least 1.
		return font.m_92923_(component, Math.max(1, width));
	}

	/**
	 * 检查行是否为分隔线
	 */
	public static boolean isHrLine(FormattedCharSequence line) {

		if (line == null) {
			return false;
		}

		// A one-element array lets the lambda report back. Returning false from the visitor ends
		// the walk at the first marked character.
		boolean[] found = {false};

		line.m_13731_((index, style, codePoint) -> {

			if (style != null && HR_MARKER.equals(style.m_131189_())) {

				found[0] = true;
				return false;
			}

			return true;
		});

		return found[0];
	}

	/**
	 * 获取标题行的缩放比例（用于增大渲染 1-3 级标题）
	 */
	public static float getHeadingScale(Font font, FormattedCharSequence line, int contentWidth) {

		if (font == null || line == null) {
			return 1.0F;
		}

		// Level 0 means no character carried a heading marker.
		int level = extractHeadingLevel(line);
		if (level <= 0) {
			return 1.0F;
		}

		float desired = headingScaleForLevel(level);
		int lineWidth = font.m_92724_(line);

		// With no measurable width there is nothing to fit, so the level's own scale is kept.
		if (lineWidth <= 0 || contentWidth <= 0) {
			return desired;
		}

		// Shrinks the scale so a wide heading still fits: lineWidth 200, contentWidth 230 gives
		// 1.15, so a level-1 heading uses 1.15 instead of 1.25.
		float maxScale = (float) contentWidth / (float) lineWidth;
		return Math.min(desired, maxScale);
	}

	/**
	 * 获取行的高度（根据标题缩放比例调整）
	 */
	public static int getLineHeight(Font font, FormattedCharSequence line, int baseLineHeight, int contentWidth) {

		float scale = getHeadingScale(font, line, contentWidth);
		// Adds the rounded extra height for the scale. For example, base 9 at scale 1.25 gives 9 +
		// round(2.25) = 11. Lines with scale 1 keep the base height.
		return baseLineHeight + Math.round(baseLineHeight * (scale - 1.0F));
	}

	/**
	 * 将 Markdown 解析为 Component
	 */
	private static Component renderMarkdown(String markdown) {

		Node document = MARKDOWN_PARSER.parse(markdown);
		MutableComponent root = Component.m_237113_("");
		boolean first = true;
		Node child = document.getFirstChild();

		while (child != null) {

			// Newlines go only between top-level blocks, so the text neither starts nor ends with
			// one.
			if (!first) {

				root.m_7220_(Component.m_237113_("\n"));
			}

			appendBlock(root, child);
			first = false;
			child = child.getNext();
		}

		return root;
	}

	/**
	 * 渲染块级元素（段落、标题、列表、引用、分隔线等）
	 */
	private static void appendBlock(MutableComponent root, Node node) {

		if (node instanceof Paragraph) {

			root.m_7220_(renderInlineChildren(node, Style.f_131099_));
			return;
		}

		if (node instanceof Heading heading) {

			// Every inline child inherits this style, so each wrapped piece of a long heading
			// still carries the level and gets scaled.
			Style style = Style.f_131099_.m_131136_(true).m_131138_(HEADING_MARKER + heading.getLevel());
			root.m_7220_(renderInlineChildren(heading, style));
			return;
		}

		if (node instanceof BlockQuote) {

			// Only the first line of a quote gets the gray "> " prefix. Later blocks inside the
			// quote have none.
			root.m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.GRAY));
			// The quote's blocks are joined by newlines, as in a list item.
			appendListItem(root, node);
			return;
		}

		if (node instanceof ThematicBreak) {

			// The rule has no visible text of its own. It is just a marked dark-gray space on a
			// line of its own.
			root.m_7220_(Component.m_237113_(" ").m_130948_(Style.f_131099_.m_131138_(HR_MARKER).m_131140_(ChatFormatting.DARK_GRAY)));
			return;
		}

		if (node instanceof BulletList) {

			boolean first = true;
			Node child = node.getFirstChild();

			while (child != null) {

				// Children that are not ListItem are skipped and add no separator.
				if (child instanceof ListItem) {

					if (!first) {

						root.m_7220_(Component.m_237113_("\n"));
					}

					root.m_7220_(Component.m_237113_("• "));
					appendListItem(root, child);
					first = false;
				}

				child = child.getNext();
			}

			return;
		}

		if (node instanceof OrderedList ordered) {

			// Numbering starts at the list's start number and counts only ListItem children. A
			// list that starts at 3 reads 3., 4., 5.
			int index = ordered.getStartNumber();
			boolean first = true;
			Node child = node.getFirstChild();

			while (child != null) {

				if (child instanceof ListItem) {

					if (!first) {

						root.m_7220_(Component.m_237113_("\n"));
					}

					root.m_7220_(Component.m_237113_(index + ". "));
					appendListItem(root, child);
					index++;
					first = false;
				}

				child = child.getNext();
			}

			return;
		}

		// Code and HTML blocks have no children: their literal text is shown as is, one source line
		// per line, without the closing newline.
		if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock || node instanceof HtmlBlock) {

			String literal = node instanceof FencedCodeBlock fenced ? fenced.getLiteral()
				: node instanceof IndentedCodeBlock indented ? indented.getLiteral() : ((HtmlBlock) node).getLiteral();
			// The whole block is gray. Its text skips ++ and legacy-code handling.
			root.m_7220_(Component.m_237113_(literal.stripTrailing()).m_130940_(ChatFormatting.GRAY));
			return;
		}

		// Any other block type renders its inline children with an empty style.
		root.m_7220_(renderInlineChildren(node, Style.f_131099_));
	}

	/**
	 * 渲染列表项
	 */
	private static void appendListItem(MutableComponent root, Node listItem) {

		boolean first = true;
		Node child = listItem.getFirstChild();

		while (child != null) {

			if (!first) {

				root.m_7220_(Component.m_237113_("\n"));
			}

			// Paragraphs render inline directly. Other children, such as nested lists, go back
			// through appendBlock, so nesting recurses.
			if (child instanceof Paragraph) {

				root.m_7220_(renderInlineChildren(child, Style.f_131099_));
			} else {

				appendBlock(root, child);
			}

			first = false;
			child = child.getNext();
		}
	}

	/**
	 * 渲染行内子元素
	 */
	private static MutableComponent renderInlineChildren(Node parent, Style baseStyle) {

		MutableComponent out = Component.m_237113_("");
		Node child = parent.getFirstChild();

		while (child != null) {

			out.m_7220_(renderInline(child, baseStyle));
			child = child.getNext();
		}

		return out;
	}

	/**
	 * 渲染行内元素（文本、强调、删除线、链接、代码等）
	 */
	private static Component renderInline(Node node, Style baseStyle) {

		if (node instanceof Text text) {

			return renderTextWithFormatting(text.getLiteral(), baseStyle);
		}

		if (node instanceof Emphasis) {

			// Styles build on the inherited one, so the formatting of nested nodes adds up. For
			// example, a strong node inside emphasis is both bold and italic.
			return renderInlineChildren(node, baseStyle.m_131155_(true));
		}

		if (node instanceof StrongEmphasis) {

			return renderInlineChildren(node, baseStyle.m_131136_(true));
		}

		if (node instanceof Strikethrough) {

			return renderInlineChildren(node, baseStyle.m_178522_(true));
		}

		if (node instanceof Link link) {

			// Link text is underlined and uses a fixed link color. It carries an OPEN_URL click
			// event with the destination exactly as parsed.
			Style linkStyle = baseStyle.m_131162_(true)
				.m_178520_(0x4EA1FF)
				.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, link.getDestination()));
			return renderInlineChildren(link, linkStyle);
		}

		if (node instanceof Code code) {

			// Inline code is gray with italic turned off. Its literal text skips ++ and
			// legacy-code handling.
			Style style = baseStyle.m_131140_(ChatFormatting.GRAY).m_131155_(false);
			return Component.m_237113_(code.getLiteral()).m_130948_(style);
		}

		if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {

			// Soft breaks become real newlines as well, so line breaks in the source are kept
			// inside paragraphs.
			return Component.m_237113_("\n").m_130948_(baseStyle);
		}

		// Unrecognised inline nodes keep their children's text with no added style.
		return renderInlineChildren(node, baseStyle);
	}

	/**
	 * 从标题行中提取标题级别
	 */
	private static int extractHeadingLevel(FormattedCharSequence line) {

		int[] level = {0};

		line.m_13731_((index, style, codePoint) -> {

			if (style != null) {

				String marker = style.m_131189_();

				if (marker != null && marker.startsWith(HEADING_MARKER)) {

					String value = marker.substring(HEADING_MARKER.length());

					try {

						level[0] = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {

						// A marker whose suffix is not a number counts as level 1.
						level[0] = 1;
					}

					return false;
				}
			}

			return true;
		});

		return level[0];
	}

	/**
	 * 根据标题级别获取缩放比例（级别越小缩放越大）
	 */
	private static float headingScaleForLevel(int level) {

		// Levels 4 and above, and any other value, keep normal size.
		return switch (level) {

			case 1 -> 1.25F;
			case 2 -> 1.15F;
			case 3 -> 1.08F;
			default -> 1.0F;
		};
	}

	/**
	 * 渲染带格式的文本（支持 ++ 下划线语法和 Minecraft 颜色代码）
	 * ++text++ 表示下划线，§c 或 &c 等为颜色代码
	 */
	private static Component renderTextWithFormatting(String text, Style baseStyle) {

		if (text == null || text.isEmpty()) {

			return Component.m_237119_();
		}
		
		final String marker = "++";
		// Each ++ toggles underline. For example, "a++b++c" yields "a", then "b" underlined, then
		// "c". An unmatched ++ underlines the rest of the text.
		int startIndex = text.indexOf(marker);
		
		if (startIndex < 0) {
			
			return renderLegacyCodes(text, baseStyle, false);
		}
		
		MutableComponent result = Component.m_237113_("");
		int cursor = 0;
		boolean isUnderlined = false;
		
		while (startIndex >= 0) {
			
			String segment = text.substring(cursor, startIndex);
			
			// Empty segments, such as from a leading ++ or from ++++, add nothing but still toggle
			// underline.
			if (!segment.isEmpty()) {
				
				result.m_7220_(renderLegacyCodes(segment, baseStyle, isUnderlined));
			}
			
			isUnderlined = !isUnderlined;
			cursor = startIndex + marker.length();
			startIndex = text.indexOf(marker, cursor);
		}
		
		String tail = text.substring(cursor);
		
		if (!tail.isEmpty()) {
			
			result.m_7220_(renderLegacyCodes(tail, baseStyle, isUnderlined));
		}
		
		return result;
	}

	/**
	 * 解析 Minecraft 颜色代码（§ 或 &）并转换为 Style
	 */
	private static Component renderLegacyCodes(String text, Style baseStyle, boolean underlined) {

		MutableComponent result = Component.m_237113_("");
		StringBuilder current = new StringBuilder();
		// This formatting state lives only for this call. Each ++ segment and each Text node
		// therefore starts with no legacy formatting.
		ChatFormatting currentColor = null;
		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		boolean strikethrough = false;
		boolean obfuscated = false;
		
		for (int i = 0; i < text.length(); i++) {
			
			char ch = text.charAt(i);
			
			// A § or & followed by a known code is consumed. An unknown code, or a § or & at the
			// very end, stays as plain text.
			if ((ch == '§' || ch == '&') && i + 1 < text.length()) {
				
				char code = Character.toLowerCase(text.charAt(i + 1));
				ChatFormatting format = ChatFormatting.m_126645_(code);
				
				if (format != null) {
					
					// Text gathered so far is flushed with the old state before the code changes
					// it.
					if (!current.isEmpty()) {
						
						result.m_7220_(Component.m_237113_(current.toString()).m_130948_(buildStyle(baseStyle, underlined, currentColor, bold, italic, underline, strikethrough, obfuscated)));
						current.setLength(0);
					}
					
					if (format == ChatFormatting.RESET) {
						
						currentColor = null;
						bold = false;
						italic = false;
						underline = false;
						strikethrough = false;
						obfuscated = false;
					} else if (format.m_126664_()) {
						
						// A color code also clears every flag. For example, "&lbold&cred" renders
						// "bold" in bold and "red" in red without bold.
						currentColor = format;
						bold = false;
						italic = false;
						underline = false;
						strikethrough = false;
						obfuscated = false;
					} else {
						
						if (format == ChatFormatting.BOLD) {
							
							bold = true;
						} else if (format == ChatFormatting.ITALIC) {
							
							italic = true;
						} else if (format == ChatFormatting.UNDERLINE) {
							
							underline = true;
						} else if (format == ChatFormatting.STRIKETHROUGH) {
							
							strikethrough = true;
						} else if (format == ChatFormatting.OBFUSCATED) {
							
							obfuscated = true;
						}
					}
					
					// Skips the code character as well as the § or & before it.
					i++;
					continue;
				}
			}
			
			current.append(ch);
		}
		
		if (!current.isEmpty()) {
			
			result.m_7220_(Component.m_237113_(current.toString()).m_130948_(buildStyle(baseStyle, underlined, currentColor, bold, italic, underline, strikethrough, obfuscated)));
		}
		
		return result;
	}

	/**
	 * 构建最终的 Style 对象
	 */
	private static Style buildStyle(Style baseStyle, boolean underlined, ChatFormatting color, boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscated) {
		
		Style style = baseStyle;
		
		// underlined comes from ++ and underline from a legacy code. Either one sets underline.
		if (underlined) {
			
			style = style.m_131162_(true);
		}
		
		// Legacy settings only set the color and turn flags on over baseStyle. A heading therefore
		// stays bold even after a color code.
		if (color != null) {
			
			style = style.m_131140_(color);
		}
		
		if (bold) {
			
			style = style.m_131136_(true);
		}
		
		if (italic) {
			
			style = style.m_131155_(true);
		}
		
		if (underline) {
			
			style = style.m_131162_(true);
		}
		
		if (strikethrough) {
			
			style = style.m_178522_(true);
		}
		
		if (obfuscated) {
			
			style = style.m_178524_(true);
		}
		
		return style;
	}
}
