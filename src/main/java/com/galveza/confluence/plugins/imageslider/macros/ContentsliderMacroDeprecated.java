/*
 * Renders the older content slider macro through the contentslider-macro Velocity template. After
 * a license check, each known parameter is read and normalised. Numbers must be non-blank digit
 * strings, enumerated values must match a fixed list exactly, and booleans fall back to a default
 * when blank; invalid input takes the matching default constant. Nested macros named
 * contentslider-entry are collected from the storage-format body and passed along with these
 * values. A LicenseException yields ImageSliderManager's error markup, and the RenderContext
 * overload delegates to the same path.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.LicenseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentsliderMacroDeprecated extends BaseMacro implements Macro {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentsliderMacroDeprecated.class);
    /**
     * Matched exactly against the names of nested macro definitions; other nested macros are
     * dropped.
     */
    private static final String CONTENT_SLIDER_ENTRY_MACRO_NAME = "contentslider-entry";
    private static final String PARAM_WIDTH_NAME = "width";
    /**
     * Used when the width parameter is blank or not all digits.
     */
    private static final int PARAM_WIDTH_DEFAULT = 500;
    private static final String PARAM_RESPONSIVE_WIDTH_NAME = "responsiveWidth";
    private static final boolean PARAM_RESPONSIVE_WIDTH_DEFAULT = false;
    private static final String PARAM_HEIGHT_NAME = "height";
    private static final String PARAM_ASPECT_RATIO_NAME = "aspectRatio";
    private static final String PARAM_ASPECT_RATIO_DEFAULT = "16x9";
    /**
     * Allowed aspect ratios; a value outside this list, including null, becomes
     * PARAM_ASPECT_RATIO_DEFAULT.
     */
    private static final String[] PARAM_ASPECT_RATIO_VALUES = new String[]{"16x9", "4x3"};
    private static final String PARAM_BACKGROUND_COLOR_NAME = "backgroundColor";
    private static final String PARAM_BACKGROUND_COLOR_DEFAULT = "whiteSmoke";
    private static final String PARAM_EFFECT_NAME = "effect";
    private static final String PARAM_EFFECT_DEFAULT = "fade";
    /**
     * Allowed effects, matched case-sensitively, so "Fade" falls back to "fade".
     */
    private static final String[] PARAM_EFFECT_VALUES = new String[]{"fade", "horizontal-push", "horizontal-slide",
            "vertical-push", "vertical-slide"};
    private static final String PARAM_DELAY_NAME = "delay";
    private static final int PARAM_DELAY_DEFAULT = 3000;
    private static final String PARAM_PAUSE_ON_HOVER_NAME = "pauseOnHover";
    private static final boolean PARAM_PAUSE_ON_HOVER_DEFAULT = true;
    private static final String PARAM_SHOW_NAVIGATION_NAME = "showNavigation";
    private static final String PARAM_SHOW_NAVIGATION_DEFAULT = "onHover";
    private static final String[] PARAM_SHOW_NAVIGATION_VALUES = new String[]{"always", "onHover", "never"};
    private static final String PARAM_SHOW_BULLETS_NAME = "showBullets";
    /**
     * The only showBullets value that hides bullets; there is no list of allowed values.
     */
    private static final String PARAM_SHOW_BULLETS_NEVER = "never";
    private static final String PARAM_SHOW_TIMER_NAME = "showTimer";
    private static final boolean PARAM_SHOW_TIMER_DEFAULT = false;
    private static final String PARAM_RESET_TIMER_ON_CLICK_NAME = "resetTimerOnClick";
    private static final boolean PARAM_RESET_TIMER_ON_CLICK_DEFAULT = false;
    private static final String PARAM_AUTO_SLIDE_NAME = "autoSlide";
    private static final boolean PARAM_AUTO_SLIDE_DEFAULT = true;
    private static final String PARAM_SHOW_SLIDE_NUMBERS_NAME = "showSlideNumbers";
    private static final boolean PARAM_SHOW_SLIDE_NUMBERS_DEFAULT = false;
    private static final String PARAM_CONTENT_PADDING_NAME = "contentPadding";
    private static final boolean PARAM_CONTENT_PADDING_DEFAULT = true;
    private final ImageSliderManager imageSliderManager;
    private final XhtmlContent xhtmlUtils;
    private LicenseManager licenseManager;

    public ContentsliderMacroDeprecated(ImageSliderManager imageSliderManager,
                                        XhtmlContent xhtmlUtils, LicenseManager licenseManager) {
        this.imageSliderManager = imageSliderManager;
        this.xhtmlUtils = xhtmlUtils;
        this.licenseManager = licenseManager;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> params, String body,
                          ConversionContext conversionContext) throws MacroExecutionException {

        try {
            licenseManager.checkLicense();

            Random random = new Random();
            // Random id from 0 to Integer.MAX_VALUE - 1, passed to the template as macroId.
            int macroId = random.nextInt(Integer.MAX_VALUE);
            String width = params.get(PARAM_WIDTH_NAME);
            String responsiveWidthString = params.get(PARAM_RESPONSIVE_WIDTH_NAME);
            // Blank means the default false; otherwise Boolean.parseBoolean applies, so only
            // "true" in any case enables it and "yes" disables it.
            boolean responsiveWidth = StringUtils.isBlank(responsiveWidthString) ? PARAM_RESPONSIVE_WIDTH_DEFAULT
                    : Boolean.parseBoolean(responsiveWidthString);
            String height = params.get(PARAM_HEIGHT_NAME);
            String aspectRatio = params.get(PARAM_ASPECT_RATIO_NAME);
            String backgroundColor = params.get(PARAM_BACKGROUND_COLOR_NAME);
            String effect = params.get(PARAM_EFFECT_NAME);
            String delay = params.get(PARAM_DELAY_NAME);
            String pauseOnHover = params.get(PARAM_PAUSE_ON_HOVER_NAME);
            String showNavigation = params.get(PARAM_SHOW_NAVIGATION_NAME);
            String showBullets = params.get(PARAM_SHOW_BULLETS_NAME);
            String showTimer = params.get(PARAM_SHOW_TIMER_NAME);
            String resetTimerOnClick = params.get(PARAM_RESET_TIMER_ON_CLICK_NAME);
            String autoSlide = params.get(PARAM_AUTO_SLIDE_NAME);
            String showSlideNumbers = params.get(PARAM_SHOW_SLIDE_NUMBERS_NAME);
            String contentPadding = params.get(PARAM_CONTENT_PADDING_NAME);

            // Filled by the handler below; it is final so the anonymous class can add to it.
            final List<MacroDefinition> contentSliderEntries = new ArrayList<MacroDefinition>();
            try {
                xhtmlUtils.handleMacroDefinitions(body, conversionContext, new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition macroDefinition) {
                        if (macroDefinition.getName().equals(CONTENT_SLIDER_ENTRY_MACRO_NAME)) {
                            contentSliderEntries.add(macroDefinition);
                        }
                    }
                });
            } catch (XhtmlException xhtmlException) {
                // A parse failure is only logged; the slider renders with the entries collected so
                // far.
                LOGGER.warn(xhtmlException.getMessage());
            }

            Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
            contextMap.put("macroId", macroId);
            // True only when the conversion context's output-device-type property is exactly
            // "mobile".
            contextMap.put("isMobile", "mobile".equals(conversionContext.getPropertyAsString("output-device-type")));
            // The blank check is needed because commons-lang isNumeric returns true for an empty
            // string; "-5" or "50%" also fail isNumeric, so width becomes 500. A valid width is
            // put as the String, the default as an int.
            contextMap.put("width", !StringUtils.isBlank(width) && StringUtils.isNumeric(width) ? width : PARAM_WIDTH_DEFAULT);
            contextMap.put("responsiveWidth", responsiveWidth);
            // A non-numeric height is put as null rather than a default.
            contextMap.put("height", !StringUtils.isBlank(height) && StringUtils.isNumeric(height) ? height : null);
            // With a valid height, aspectRatio becomes Boolean true instead of a ratio string. For
            // example height "300" gives true, while no height with "4x3" gives "4x3", and no
            // height with "21x9" gives "16x9".
            contextMap.put(
                    "aspectRatio",
                    !StringUtils.isBlank(height) && StringUtils.isNumeric(height) ? true : Arrays.asList(
                            PARAM_ASPECT_RATIO_VALUES).contains(aspectRatio) ? aspectRatio : PARAM_ASPECT_RATIO_DEFAULT);
            // Any non-blank colour passes unchecked; blank gives whiteSmoke.
            contextMap.put("backgroundColor",
                    StringUtils.isBlank(backgroundColor) ? PARAM_BACKGROUND_COLOR_DEFAULT : backgroundColor);
            contextMap
                    .put("effect", Arrays.asList(PARAM_EFFECT_VALUES).contains(effect) ? effect : PARAM_EFFECT_DEFAULT);
            // Same digit check as width: "2000" is kept as a String, while "2s" becomes 3000.
            contextMap.put("delay", !StringUtils.isBlank(delay) && StringUtils.isNumeric(delay) ? delay : PARAM_DELAY_DEFAULT);
            contextMap.put("pauseOnHover",
                    StringUtils.isBlank(pauseOnHover) ? PARAM_PAUSE_ON_HOVER_DEFAULT : Boolean
                            .parseBoolean(pauseOnHover));
            contextMap.put(
                    "showNavigation",
                    Arrays.asList(PARAM_SHOW_NAVIGATION_VALUES).contains(showNavigation) ? showNavigation
                            : PARAM_SHOW_NAVIGATION_DEFAULT);
            // Bullets show unless showBullets equals "never" in any case, so a missing parameter
            // shows them.
            contextMap.put("showBullets", !PARAM_SHOW_BULLETS_NEVER.equalsIgnoreCase(showBullets));
            // showTimer, resetTimerOnClick, showSlideNumbers and contentPadding follow one rule:
            // blank takes the constant default, and anything else is parsed with
            // Boolean.parseBoolean.
            contextMap
                    .put("showTimer",
                            StringUtils.isBlank(showTimer) ? PARAM_SHOW_TIMER_DEFAULT : Boolean
                                    .parseBoolean(showTimer));
            contextMap.put("resetTimerOnClick",
                    StringUtils.isBlank(resetTimerOnClick) ? PARAM_RESET_TIMER_ON_CLICK_DEFAULT : Boolean
                            .parseBoolean(resetTimerOnClick));
            // Blank or missing keeps auto-slide on; any non-blank value other than "true" turns it
            // off.
            contextMap.put("autoSlide",
                    StringUtils.isBlank(autoSlide) ? PARAM_AUTO_SLIDE_DEFAULT : Boolean.parseBoolean(autoSlide));
            contextMap
                    .put("showSlideNumbers",
                            StringUtils.isBlank(showSlideNumbers) ? PARAM_SHOW_SLIDE_NUMBERS_DEFAULT : Boolean
                                    .parseBoolean(showSlideNumbers));
            contextMap.put("contentPadding",
                    StringUtils.isBlank(contentPadding) ? PARAM_CONTENT_PADDING_DEFAULT : Boolean
                            .parseBoolean(contentPadding));
            contextMap.put("contentSliderEntries", contentSliderEntries);
            contextMap.put("xhtmlUtils", xhtmlUtils);
            contextMap.put("conversionContext", conversionContext);

            return VelocityUtils.getRenderedTemplate("templates/contentslider-macro.vm", contextMap);

        } catch (LicenseException e) {
            return imageSliderManager.renderLicenseError(e.getMessage(), e.getDescription());
        }
    }

    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // NO_RENDER leaves the body unrendered so execute can parse the nested macro definitions
        // from it.
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        try {
            // The RenderContext is wrapped in a DefaultConversionContext; a
            // MacroExecutionException is rethrown as a MacroException without its message or
            // cause.
            return execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException();
        }
    }

}
