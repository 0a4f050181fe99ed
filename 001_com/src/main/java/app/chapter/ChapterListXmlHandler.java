package app.chapter;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * 章节信息
 */
public class ChapterListXmlHandler extends DefaultHandler2
{
    public  int       elementFlags;
    public  int       totalRecordCount;  //...totalRecord
    public  int       vsCount;
    private final StringBuilder textBuffer = new StringBuilder();

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        // 0x120 includes the 0x100 bit, and both tests use ==, so text is counted only while
        // exactly one of the two elements is open. Text is collected across characters calls and
        // parsed when the element ends; non-numeric text throws NumberFormatException out of the parse.
        if (elementFlags == 0x120 || elementFlags == 0x100)
        {
            //...totalRecord, vs
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        if (localName.compareTo("totalRecord") == 0)
        {
            String text = textBuffer.toString().trim();
            totalRecordCount = (TextUtils.isEmpty(text)) ? 0 : Integer.parseInt(text);
            textBuffer.setLength(0);
            // Clearing 0x120 also clears the 0x100 bit used for vs.
            elementFlags &= ~0x120;
        }
        else if (localName.compareTo("vs") == 0)
        {
            String text = textBuffer.toString().trim();
            if (!TextUtils.isEmpty(text))
            {
                vsCount = Integer.parseInt(text);
            }
            textBuffer.setLength(0);
            elementFlags &= ~0x100;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
    {
        super.startElement(uri, localName, qName, attrs);
        if (localName.compareTo("totalRecord") == 0)
        {
            textBuffer.setLength(0);
            elementFlags |= 0x120;
        }
        else if (localName.compareTo("vs") == 0)
        {
            textBuffer.setLength(0);
            elementFlags |= 0x100;
        }
    }
}
