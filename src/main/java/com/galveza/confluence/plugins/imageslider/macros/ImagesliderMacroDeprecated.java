/*
 * Renders an image slider from attachments chosen by the space, page, label and sort parameters
 * and sizes it from the images themselves. The RenderContext entry point wraps its context and
 * delegates to the ConversionContext execute. That method checks the license, fetches attachments
 * through ImageSliderManager and derives width and height from ImageDetailsManager's image
 * details. It then normalises the remaining parameters and renders the imageslider template. A
 * failed license check yields the manager's license error markup, and other failures inside the
 * rendering block become MacroExecutionException.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.attachments.ImageDetails;
import com.atlassian.confluence.pages.attachments.ImageDetailsManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.LicenseManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * Width and height have no default constants; when they are not given, execute derives them from
 * the attachments' image sizes.
 */
public class ImagesliderMacroDeprecated extends BaseMacro implements Macro {
	private final static String PARAM_WIDTH_NAME = "width";
	private final static String PARAM_RESPONSIVE_WIDTH_NAME = "responsiveWidth";
	private final static boolean PARAM_RESPONSIVE_WIDTH_DEFAULT = false;
	
	private final static String PARAM_HEIGHT_NAME = "height";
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
	private final static String PARAM_SHOW_CAPTIONS_DEFAULT = "always";
	/**
	 * Accepted showCaptions values; execute also maps the text "false" to never and any other
	 * unlisted value to always.
	 */
	private final static String[] PARAM_SHOW_CAPTIONS_VALUES = { "always", "onHover",	"never" };
	
	private final static String PARAM_ENABLE_LINKS_NAME = "enableLinks";
	private final static boolean PARAM_ENABLE_LINKS_DEFAULT = false;

	private final static String PARAM_OPEN_LINKS_IN_NEW_WINDOW_NAME = "openLinksInNewWindow";
	private final static boolean PARAM_OPEN_LINKS_IN_NEW_WINDOW_DEFAULT = true;

	/**
	 * Has no default or list of allowed values: the raw value, possibly null, goes straight to the
	 * template.
	 */
	private final static String PARAM_IMAGE_FITTING_NAME = "imageFitting";

	private final static String PARAM_EFFECT_NAME = "effect";
	private final static String PARAM_EFFECT_DEFAULT = "fade";
	/**
	 * The effect must match an entry exactly, including case; anything else, null included,
	 * becomes fade.
	 */
	private final static String[] PARAM_EFFECT_VALUES = { "fade", "horizontal-push", "horizontal-slide", "vertical-push", "vertical-slide" }; 
	
	private final static String PARAM_DELAY_NAME = "delay";
	private final static int PARAM_DELAY_DEFAULT = 3000;
	
	private final static String PARAM_PAUSE_ON_HOVER_NAME = "pauseOnHover";
	private final static boolean PARAM_PAUSE_ON_HOVER_DEFAULT = true;
	
	private final static String PARAM_SHOW_NAVIGATION_NAME = "showNavigation";
	private final static String PARAM_SHOW_NAVIGATION_DEFAULT = "onHover";
	private final static String[] PARAM_SHOW_NAVIGATION_VALUES = { "always", "onHover", "never" };

	private final static String PARAM_SHOW_BULLETS_NAME = "showBullets";
	private final static String PARAM_SHOW_BULLETS_NEVER = "never";
	
	private final static String PARAM_SHOW_TIMER_NAME = "showTimer";
	private final static boolean PARAM_SHOW_TIMER_DEFAULT = false;
	
	private final static String PARAM_RESET_TIMER_ON_CLICK_NAME = "resetTimerOnClick";
	private final static boolean PARAM_RESET_TIMER_ON_CLICK_DEFAULT = false;
	
	private final static String PARAM_AUTO_SLIDE_NAME = "autoSlide";
	private final static boolean PARAM_AUTO_SLIDE_DEFAULT = true;
	
	private final static String PARAM_SHOW_SLIDE_NUMBERS_NAME = "showSlideNumbers";
	private final static boolean PARAM_SHOW_SLIDE_NUMBERS_DEFAULT = false;
	
	private final ImageSliderManager imageSliderManager;
	private final ImageDetailsManager imageDetailsManager;
	private LicenseManager licenseManager;
	
	public ImagesliderMacroDeprecated(ImageSliderManager imageSliderManager, LicenseManager licenseManager) {
		this.imageSliderManager = imageSliderManager;
		this.licenseManager = licenseManager;
		// Looked up once from the container by bean name at construction, rather than taken as a
		// constructor argument like the other two managers.
		this.imageDetailsManager = (ImageDetailsManager)ContainerManager.getComponent("imageDetailsManager");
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
	 * converts MacroExecutionException into MacroException.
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
			// A LicenseException here bypasses everything below, and the outer catch answers it
			// with rendered error markup.
			licenseManager.checkLicense();
			
			Random random = new Random();
			// A non-negative random id for this render, below Integer.MAX_VALUE, exposed to the
			// template as macroId.
			int macroId = random.nextInt(Integer.MAX_VALUE);
			
	        String responsiveWidthString = params.get(PARAM_RESPONSIVE_WIDTH_NAME);
	        // Only "true", in any case, parses to true for these boolean parameters; any other
	        // non-blank text gives false.
	        boolean responsiveWidth = StringUtils.isBlank(responsiveWidthString) ? PARAM_RESPONSIVE_WIDTH_DEFAULT : Boolean.parseBoolean(responsiveWidthString);
			String reverseSort = params.get(PARAM_REVERSE_SORT_NAME);
			String maxResults = params.get(PARAM_MAX_RESULTS_NAME);
			String commentUsage = params.get(PARAM_COMMENT_USAGE_NAME);
			String showCaptions = params.get(PARAM_SHOW_CAPTIONS_NAME);
			String enableLinks = params.get(PARAM_ENABLE_LINKS_NAME);
			String openLinksInNewWindow = params.get(PARAM_OPEN_LINKS_IN_NEW_WINDOW_NAME);
			String imageFitting = params.get(PARAM_IMAGE_FITTING_NAME);
			String effect = params.get(PARAM_EFFECT_NAME);
			String delay = params.get(PARAM_DELAY_NAME);
			String pauseOnHover = params.get(PARAM_PAUSE_ON_HOVER_NAME);
			String showNavigation = params.get(PARAM_SHOW_NAVIGATION_NAME);
			String showBullets = params.get(PARAM_SHOW_BULLETS_NAME);
			String showTimer = params.get(PARAM_SHOW_TIMER_NAME);
			String resetTimerOnClick = params.get(PARAM_RESET_TIMER_ON_CLICK_NAME);
			String autoSlide = params.get(PARAM_AUTO_SLIDE_NAME);
			String showSlideNumbers = params.get(PARAM_SHOW_SLIDE_NUMBERS_NAME);
			
			try {
				
				// maxResults must be plain digits, so "-1" or "50px" falls back to 1000; a digit
				// string beyond int range throws NumberFormatException, which the catch below
				// wraps.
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
				
				Integer width = null;
				Integer height = null;
				
				// With responsiveWidth set, this sizing is skipped and width stays null; only an
				// explicit height below can then set a height.
				if(!responsiveWidth) {
					Integer minWidth = null;
					Integer minHeight = null;
					// The smallest width and the smallest height are tracked separately, so they
					// may come from different images; attachments without image details are
					// ignored, and if none have details both stay null.
					for(Attachment attachment : attachments) {
						ImageDetails imageDetails = imageDetailsManager.getImageDetails(attachment);
						if(imageDetails != null) {
							int imageWidth = imageDetails.getWidth();
							int imageHeight = imageDetails.getHeight();
							if(minWidth == null || minWidth > imageWidth) {
								minWidth = imageWidth;
							}
							if(minHeight == null || minHeight > imageHeight) {
								minHeight = imageHeight;
							}
						}
					}
				
					String widthParam = params.get(PARAM_WIDTH_NAME);
					// An explicit numeric width is used only when at least one attachment was
					// found; the height is then scaled by integer division, so minWidth 800,
					// minHeight 600 and width 400 give 600*400/800 = 300.
					if(StringUtils.isNotBlank(widthParam) && StringUtils.isNumeric(widthParam) && !attachments.isEmpty()) {
						width = Integer.valueOf(widthParam);
						// Keep the aspect ratio of the smallest image when its size is known
						height = (minWidth != null && minWidth > 0) ? (minHeight * width)/minWidth : null;
					}
					else {
						// With no usable width parameter, or with no attachments, the slider takes
						// the smallest dimensions found, which are null for an empty list.
						width = minWidth;
						height = minHeight;
					}
					
				}
				
				String heightParam = params.get(PARAM_HEIGHT_NAME);
				// An explicit numeric height overrides any computed height, in both responsive and
				// fixed modes, but again only when attachments exist.
				if(StringUtils.isNotBlank(heightParam) && StringUtils.isNumeric(heightParam) && !attachments.isEmpty()) {
					height = Integer.valueOf(heightParam);
				}
				
		        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		        
		        contextMap.put("macroId", macroId);
		        contextMap.put("isMobile", "mobile".equals(conversionContext.getPropertyAsString("output-device-type")));
		        contextMap.put("responsiveWidth", responsiveWidth);
		        contextMap.put("width", width);
		        // Width and height may be null here, and the template receives them as they are.
		        contextMap.put("height", height);
		        contextMap.put("commentUsage", StringUtils.isBlank(commentUsage) ? PARAM_COMMENT_USAGE_DEFAULT : commentUsage);
		        // A listed value is kept; the text "false" becomes never; null, "true" or any
		        // other text becomes always.
		        contextMap.put("showCaptions", (Arrays.asList(PARAM_SHOW_CAPTIONS_VALUES).contains(showCaptions)) ? showCaptions : (StringUtils.equals(showCaptions,"false") ? "never" : PARAM_SHOW_CAPTIONS_DEFAULT));
		        contextMap.put("enableLinks", StringUtils.isBlank(enableLinks) ? PARAM_ENABLE_LINKS_DEFAULT : Boolean.parseBoolean(enableLinks));
		        contextMap.put("openLinksInNewWindow", StringUtils.isBlank(openLinksInNewWindow) ? PARAM_OPEN_LINKS_IN_NEW_WINDOW_DEFAULT : Boolean.parseBoolean(openLinksInNewWindow));
		        contextMap.put("imageFitting", imageFitting);
		        contextMap.put("effect", (Arrays.asList(PARAM_EFFECT_VALUES).contains(effect)) ? effect : PARAM_EFFECT_DEFAULT);
		        // Digits pass on as the original string, and anything else becomes the int 3000,
		        // so the template may get either type.
		        contextMap.put("delay", (StringUtils.isBlank(delay) || !StringUtils.isNumeric(delay)) ? PARAM_DELAY_DEFAULT : delay);
		        contextMap.put("pauseOnHover", StringUtils.isBlank(pauseOnHover) ? PARAM_PAUSE_ON_HOVER_DEFAULT : Boolean.parseBoolean(pauseOnHover));
		        // Missing or unlisted values, including case mismatches such as "onhover", become
		        // onHover.
		        contextMap.put("showNavigation", (Arrays.asList(PARAM_SHOW_NAVIGATION_VALUES).contains(showNavigation)) ? showNavigation : PARAM_SHOW_NAVIGATION_DEFAULT);
		        // equalsIgnoreCase returns false for null, so bullets show unless the value is
		        // never in some case; an absent showBullets yields true.
		        contextMap.put("showBullets", !PARAM_SHOW_BULLETS_NEVER.equalsIgnoreCase(showBullets));
		        contextMap.put("showTimer", StringUtils.isBlank(showTimer) ? PARAM_SHOW_TIMER_DEFAULT : Boolean.parseBoolean(showTimer));
		        contextMap.put("resetTimerOnClick", StringUtils.isBlank(resetTimerOnClick) ? PARAM_RESET_TIMER_ON_CLICK_DEFAULT : Boolean.parseBoolean(resetTimerOnClick));
		        contextMap.put("autoSlide", StringUtils.isBlank(autoSlide) ? PARAM_AUTO_SLIDE_DEFAULT : Boolean.parseBoolean(autoSlide));
		        contextMap.put("showSlideNumbers", StringUtils.isBlank(showSlideNumbers) ? PARAM_SHOW_SLIDE_NUMBERS_DEFAULT : Boolean.parseBoolean(showSlideNumbers));
		        contextMap.put("attachments", attachments);
		        // Exposes a StringUtils instance so the template can call its methods.
		        contextMap.put("StringUtils", new StringUtils());
				
				return VelocityUtils.getRenderedTemplate("templates/imageslider-macro.vm", contextMap);
			}
			catch(Exception e) {
				throw new MacroExecutionException(e);
			}
		}
		catch(LicenseException e) {
			return imageSliderManager.renderLicenseError(e.getMessage(), e.getDescription());
		}
		
	}
}
