/*
 * Renders an image slider from image attachments chosen by the space, page, label and sort
 * parameters. The older RenderContext entry point wraps its context and delegates to the
 * ConversionContext execute, so both paths share one body. That body checks the license first and
 * then asks ImageSliderManager for the attachments. It turns each raw string parameter into a
 * typed value or its default and renders the galleryslider Velocity template with the result. A
 * failed license check returns the manager's license error markup instead of throwing, while any
 * other failure inside the rendering block surfaces as MacroExecutionException.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.LicenseManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Implements both the legacy BaseMacro contract and the Macro interface, so either rendering API
 * can invoke it; its only fields are the two managers passed to the constructor.
 */
public class GallerysliderMacroDeprecated extends BaseMacro implements Macro {
	/**
	 * Each NAME constant is a parameter key read in execute, and its DEFAULT is substituted when
	 * that parameter is blank or fails its check.
	 */
	private final static String PARAM_WIDTH_NAME = "width";
	private final static int PARAM_WIDTH_DEFAULT = 600;
	
	private final static String PARAM_RESPONSIVE_WIDTH_NAME = "responsiveWidth";
	private final static boolean PARAM_RESPONSIVE_WIDTH_DEFAULT = false;
	
	private final static String PARAM_HEIGHT_NAME = "height";
	private final static int PARAM_HEIGHT_DEFAULT = 400;
	
	private final static String PARAM_LABEL_NAME = "label";
	
	private final static String PARAM_SPACES_NAME = "spaces";
	
	private final static String PARAM_PAGES_NAME = "pages";
	
	private final static String PARAM_SORT_NAME = "sort";
	
	private final static String PARAM_REVERSE_SORT_NAME = "reverseSort";
	private final static boolean PARAM_REVERSE_SORT_DEFAULT = false;
	
	private final static String PARAM_MAX_RESULTS_NAME = "maxResults";
	private final static int PARAM_MAX_RESULTS_DEFAULT = 1000;
	
	private final static String PARAM_COMMENT_USAGE_NAME = "commentUsage";
	private final static String PARAM_COMMENT_USAGE_DEFAULT = "caption";
	
	private final static String PARAM_SHOW_CAPTIONS_NAME = "showCaptions";
	private final static boolean PARAM_SHOW_CAPTIONS_DEFAULT = true;
	
	private final static String PARAM_TOGGLE_CAPTIONS_NAME = "toggleCaptions";
	private final static boolean PARAM_TOGGLE_CAPTIONS_DEFAULT = true;
	
	private final static String PARAM_ENABLE_LINKS_NAME = "enableLinks";
	private final static boolean PARAM_ENABLE_LINKS_DEFAULT = false;
	
	private final static String PARAM_OPEN_LINKS_IN_NEW_WINDOW_NAME = "openLinksInNewWindow";
	private final static boolean PARAM_OPEN_LINKS_IN_NEW_WINDOW_DEFAULT = true;
	
	private final static String PARAM_EFFECT_NAME = "effect";
	private final static String PARAM_EFFECT_DEFAULT = "fade";
	/**
	 * The effect must match an entry exactly, including case; null or any other text, such as
	 * "Fade", falls back to fade.
	 */
	private final static String[] PARAM_EFFECT_VALUES = { 	"fade", "flash", "pulse", "slide", "fadeslide" }; 

	private final static String PARAM_DELAY_NAME = "delay";
	private final static int PARAM_DELAY_DEFAULT = 5000;
	
	private final static String PARAM_AUTO_SLIDE_NAME = "autoSlide";
	private final static boolean PARAM_AUTO_SLIDE_DEFAULT = true;

	private final static String PARAM_STOP_ON_INTERACTION_NAME = "stopOnInteraction";
	private final static boolean PARAM_STOP_ON_INTERACTION_DEFAULT = true;
	
	
	private final static String PARAM_BACKGROUND_COLOR_NAME = "backgroundColor";
	private final static String PARAM_BACKGROUND_COLOR_DEFAULT = "black";
	
	private final static String PARAM_SHOW_NAVIGATION_NAME = "showNavigation";
	private final static boolean PARAM_SHOW_NAVIGATION_DEFAULT = true;
	
	private final static String PARAM_SHOW_SLIDE_NUMBERS_NAME = "showSlideNumbers";
	private final static boolean PARAM_SHOW_SLIDE_NUMBERS_DEFAULT = true;
	
	/**
	 * The slider manager finds the attachments and renders license errors, and the license manager
	 * is checked at the start of every render.
	 */
	private final ImageSliderManager imageSliderManager;
	private LicenseManager licenseManager;
	
	public GallerysliderMacroDeprecated(ImageSliderManager imageSliderManager, LicenseManager licenseManager) {
		this.imageSliderManager = imageSliderManager;
		this.licenseManager = licenseManager;
	}
	
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
	
	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}
	
	/**
	 * Legacy entry point: it wraps the RenderContext in a DefaultConversionContext, delegates, and
	 * converts MacroExecutionException into the MacroException this signature allows.
	 */
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		try {
			return this.execute(parameters, body, new DefaultConversionContext(renderContext));
		}
		catch(MacroExecutionException e) {
			throw new MacroException(e);
		}
	}

	public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		try{
			// A LicenseException thrown here skips all the work below, and the outer catch answers
			// it with rendered error markup rather than an exception.
			licenseManager.checkLicense();
			Random random = new Random();
			// A fresh non-negative random id for each render, from 0 to Integer.MAX_VALUE minus
			// one, passed to the template as macroId.
			int macroId = random.nextInt(Integer.MAX_VALUE);
			
			String responsiveWidthString = params.get(PARAM_RESPONSIVE_WIDTH_NAME);
	        // Boolean parameters use Boolean.parseBoolean, so only "true" in any case yields true;
	        // non-blank text such as "yes" gives false even where the default is true.
	        boolean responsiveWidth = StringUtils.isBlank(responsiveWidthString) ? PARAM_RESPONSIVE_WIDTH_DEFAULT : Boolean.parseBoolean(responsiveWidthString);
	        
			String width = params.get(PARAM_WIDTH_NAME);
	        String height = params.get(PARAM_HEIGHT_NAME);
			String reverseSort = params.get(PARAM_REVERSE_SORT_NAME);
			String maxResults = params.get(PARAM_MAX_RESULTS_NAME);
			String commentUsage = params.get(PARAM_COMMENT_USAGE_NAME);
			String showCaptions = params.get(PARAM_SHOW_CAPTIONS_NAME);
			String toggleCaptions = params.get(PARAM_TOGGLE_CAPTIONS_NAME);
			String enableLinks = params.get(PARAM_ENABLE_LINKS_NAME);
			String openLinksInNewWindow = params.get(PARAM_OPEN_LINKS_IN_NEW_WINDOW_NAME);
			String effect = params.get(PARAM_EFFECT_NAME);
			String delay = params.get(PARAM_DELAY_NAME);
			String autoSlide = params.get(PARAM_AUTO_SLIDE_NAME);
			String stopOnInteraction = params.get(PARAM_STOP_ON_INTERACTION_NAME);
			String backgroundColor = params.get(PARAM_BACKGROUND_COLOR_NAME);
			String showNavigation = params.get(PARAM_SHOW_NAVIGATION_NAME);
			String showSlideNumbers = params.get(PARAM_SHOW_SLIDE_NUMBERS_NAME);
			
			try {
				// maxResults must be plain digits, so "-5" or "10px" falls back to 1000; a digit
				// string beyond int range makes Integer.valueOf throw NumberFormatException, which
				// the catch below wraps.
				List<Attachment> attachments = imageSliderManager.getImageAttachmentsForParameters(
						conversionContext.getEntity(), // Content in which the macro is displayed
						conversionContext.getSpaceKey(),
						params.get(PARAM_SPACES_NAME),
						params.get(PARAM_PAGES_NAME),
						params.get(PARAM_LABEL_NAME),
						params.get(PARAM_SORT_NAME),
						StringUtils.isBlank(reverseSort) ? PARAM_REVERSE_SORT_DEFAULT : Boolean.parseBoolean(reverseSort),
						(StringUtils.isBlank(maxResults) || !StringUtils.isNumeric(maxResults)) ? PARAM_MAX_RESULTS_DEFAULT : Integer.valueOf(maxResults)
				);
				
				Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
				contextMap.put("macroId", macroId);
				// Comparing from the literal side makes a missing output-device-type property give
				// false instead of failing.
				contextMap.put("isMobile", "mobile".equals(conversionContext.getPropertyAsString("output-device-type")));
				contextMap.put("responsiveWidth", responsiveWidth);
				// A valid width goes in as the original digit string and an invalid one as the int
				// 600, so the template can receive either type.
				contextMap.put("width", ((StringUtils.isBlank(width) || !StringUtils.isNumeric(width)) ? PARAM_WIDTH_DEFAULT : width));
				// With no numeric height, the value depends on responsiveWidth: true gives 0 and
				// false gives 400.
				contextMap.put("height", ((StringUtils.isBlank(height) || !StringUtils.isNumeric(height)) ? (responsiveWidth ? 0 : PARAM_HEIGHT_DEFAULT) : height));
				// commentUsage and backgroundColor are passed on unchanged when non-blank, with no
				// check against a list of allowed values.
				contextMap.put("commentUsage", StringUtils.isBlank(commentUsage) ? PARAM_COMMENT_USAGE_DEFAULT : commentUsage);
				contextMap.put("showCaptions", StringUtils.isBlank(showCaptions) ? PARAM_SHOW_CAPTIONS_DEFAULT : Boolean.parseBoolean(showCaptions));
				contextMap.put("toggleCaptions", StringUtils.isBlank(toggleCaptions) ? PARAM_TOGGLE_CAPTIONS_DEFAULT : Boolean.parseBoolean(toggleCaptions));
				contextMap.put("enableLinks", StringUtils.isBlank(enableLinks) ? PARAM_ENABLE_LINKS_DEFAULT : Boolean.parseBoolean(enableLinks));
				contextMap.put("openLinksInNewWindow", StringUtils.isBlank(openLinksInNewWindow) ? PARAM_OPEN_LINKS_IN_NEW_WINDOW_DEFAULT : Boolean.parseBoolean(openLinksInNewWindow));
				contextMap.put("effect", (Arrays.asList(PARAM_EFFECT_VALUES).contains(effect)) ? effect : PARAM_EFFECT_DEFAULT);
				// Delay follows the width rule: digits stay a string, and anything else becomes
				// the int 5000.
				contextMap.put("delay", (StringUtils.isBlank(delay) || !StringUtils.isNumeric(delay)) ? PARAM_DELAY_DEFAULT : delay);
				contextMap.put("autoSlide", StringUtils.isBlank(autoSlide) ? PARAM_AUTO_SLIDE_DEFAULT : Boolean.parseBoolean(autoSlide));
				contextMap.put("stopOnInteraction", StringUtils.isBlank(stopOnInteraction) ? PARAM_STOP_ON_INTERACTION_DEFAULT : Boolean.parseBoolean(stopOnInteraction));
				contextMap.put("backgroundColor", StringUtils.isBlank(backgroundColor) ? PARAM_BACKGROUND_COLOR_DEFAULT : backgroundColor);
				contextMap.put("showNavigation", StringUtils.isBlank(showNavigation) ? PARAM_SHOW_NAVIGATION_DEFAULT : Boolean.parseBoolean(showNavigation));
				contextMap.put("showSlideNumbers", StringUtils.isBlank(showSlideNumbers) ? PARAM_SHOW_SLIDE_NUMBERS_DEFAULT : Boolean.parseBoolean(showSlideNumbers));
				contextMap.put("attachments", attachments);
				// An instance goes into the context so the template can call StringUtils methods
				// on it.
				contextMap.put("StringUtils", new StringUtils());
				
				return VelocityUtils.getRenderedTemplate("templates/galleryslider-macro.vm", contextMap);
				}
			catch(Exception e) {
				throw new MacroExecutionException(e);
			}
		}
		catch(LicenseException e) {
			// The page shows the manager's rendered license message and description in place of
			// the slider.
			return imageSliderManager.renderLicenseError(e.getMessage(), e.getDescription());
		}
	}
}
