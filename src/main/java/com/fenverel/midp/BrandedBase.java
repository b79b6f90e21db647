package com.fenverel.midp;

import uk.co.zenleza.midp.AboutScreen;

/**
 * Vendor branding for the about screen: logo, footer text and host name.
 */
public class BrandedBase extends AboutScreen
{
	protected final void addContent(javax.microedition.lcdui.Form form)
	{
		appendImage(form, "/images/logo.png", "/images/logoBW.png",
            "SAMPLE VENDOR\n");
	}

	protected final void addFooter(javax.microedition.lcdui.Form form)
	{
		form.append(
			new javax.microedition.lcdui.StringItem(
				null,
				"\nCopyright (c) 2005 Sample Vendor Co.\n" +
				"All rights reserved.\n"
				)
			);
	}
	
	/**
	 * Bare host name, with no scheme or port.
	 */
	public final String getHost()
	{
		return "sample-vendor.example";
	}
}
