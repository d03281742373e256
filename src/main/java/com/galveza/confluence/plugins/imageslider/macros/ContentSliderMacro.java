/*
 * Renders a content slider macro. After a license check it collects the nested entry macros found
 * in its storage-format body. It hands them, with the raw macro parameters, to the
 * content-slider-macro-container Velocity template. A failed license check yields
 * ImageSliderManager's error markup instead of the slider. The RenderContext overload sends older
 * callers down the same path.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.LicenseManager;
import com.galveza.confluence.plugins.imageslider.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentSliderMacro extends BaseMacro implements Macro {

    /* Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentSliderMacro.class);
    private final LicenseManager licenseManager;
    private final ImageSliderManager imageSliderManager;
    private final XhtmlContent xhtmlUtils;

    public ContentSliderMacro(LicenseManager licenseManager, ImageSliderManager imageSliderManager,
                              XhtmlContent xhtmlUtils) {
        this.licenseManager = licenseManager;
        this.imageSliderManager = imageSliderManager;
        this.xhtmlUtils = xhtmlUtils;
    }

    /**
     * Format.Storage makes body arrive as storage XHTML, which handleMacroDefinitions needs in
     * order to find the nested macros.
     */
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) {
        try {
            licenseManager.checkLicense();

            final List<MacroDefinition> contentSliderEntries = new ArrayList<MacroDefinition>();
            try {
                xhtmlUtils.handleMacroDefinitions(body, conversionContext, new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition macroDefinition) {
                        // Only macros whose name equals Constants.CONTENTSLIDER_ENTRY are kept, in
                        // the order the handler receives them; every other macro in the body is
                        // ignored.
                        if (macroDefinition.getName().equals(Constants.CONTENTSLIDER_ENTRY)) {
                            contentSliderEntries.add(macroDefinition);
                        }
                    }
                });
            } catch (XhtmlException xhtmlException) {
                // A parse failure is only logged; rendering continues with whatever entries were
                // collected before it, possibly none.
                LOGGER.warn(xhtmlException.getMessage());
            }

            Random random = new Random();
            Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
            // Parameters are copied first so the keys put afterwards (macroId, entries,
            // xhtmlUtils, conversionContext) override any parameter of the same name.
            contextMap.putAll(params);
            // Random id from 0 to Integer.MAX_VALUE - 1, drawn anew on each render.
            contextMap.put("macroId", random.nextInt(Integer.MAX_VALUE));
            contextMap.put("entries", contentSliderEntries);
            contextMap.put("xhtmlUtils", xhtmlUtils);
            contextMap.put("conversionContext", conversionContext);
            return VelocityUtils.getRenderedTemplate("templates/content-slider-macro-container.vm", contextMap);
        } catch (LicenseException e) {
            return imageSliderManager.renderLicenseError(e.getMessage(), e.getDescription());
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // NO_RENDER keeps the body unrendered so execute can parse its macro definitions itself.
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) {
        // Wraps the RenderContext in a DefaultConversionContext so the legacy entry point runs the
        // same logic.
        return execute(parameters, body, new DefaultConversionContext(renderContext));
    }

}
