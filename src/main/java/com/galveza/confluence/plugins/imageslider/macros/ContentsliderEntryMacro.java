/*
 * Confluence macro that takes a rich-text body and renders it as a block element. The body arrives
 * in storage format and is converted to view format through the injected XhtmlContent. The result
 * goes back to the page unchanged otherwise.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

public class ContentsliderEntryMacro implements Macro {

    private final XhtmlContent xhtmlUtils;

    public ContentsliderEntryMacro(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
        try {
            // The Storage format annotation is why the body arrives as storage markup. The body is
            // overwritten only if conversion completes.
            body = xhtmlUtils.convertStorageToView(body, conversionContext);
        } catch (Exception e) {
            // on failure the unconverted body is returned
        }
        return body;
    }
}
