/*
 * Renders a slider container after a license check. It copies every macro parameter unparsed into
 * a Velocity context, adds a random macroId and renders the container template. The older
 * RenderContext entry point wraps its context and delegates to the same method.
 */
package com.galveza.confluence.plugins.imageslider.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.galveza.confluence.plugins.imageslider.exceptions.LicenseException;
import com.galveza.confluence.plugins.imageslider.managers.ImageSliderManager;
import com.galveza.confluence.plugins.imageslider.managers.LicenseManager;

import java.util.Map;
import java.util.Random;

public class ImageSliderMacro extends BaseMacro implements Macro {
	private LicenseManager licenseManager;
	private ImageSliderManager imageSliderManager;
	
	public ImageSliderMacro(LicenseManager licenseManager, ImageSliderManager imageSliderManager){
		this.licenseManager = licenseManager;
		this.imageSliderManager = imageSliderManager;
	}
	
	@Override
	public String execute(Map<String, String> map, String s, ConversionContext conversionContext){
		try {
			licenseManager.checkLicense();
			Random random = new Random();
			Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
			// Nothing is validated or defaulted here, so absent parameters are simply missing from
			// the context; macroId is put after the copy, so a parameter with that name is
			// overwritten.
			contextMap.putAll(map);
			contextMap.put("macroId", random.nextInt(Integer.MAX_VALUE));
			return VelocityUtils.getRenderedTemplate("templates/image-slider-macro-container.vm", contextMap);
		}
		catch(LicenseException e) {
			return imageSliderManager.renderLicenseError(e.getMessage(), e.getDescription());
		}
	}

	@Override
	public Macro.BodyType getBodyType() { return BodyType.NONE; }

	@Override
	public Macro.OutputType getOutputType() { return OutputType.BLOCK; }

	@Override
	public boolean hasBody() { return false; }

	@Override
	public RenderMode getBodyRenderMode() { return RenderMode.NO_RENDER; }

	/**
	 * Legacy entry point: it wraps the RenderContext in a DefaultConversionContext and delegates.
	 */
	@Override
	public String execute(Map map, String s, RenderContext renderContext) {
		return this.execute(map, s, new DefaultConversionContext(renderContext));
	}
}
