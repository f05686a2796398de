/*
 * Shows a read-only HTML introduction to the media and network upgrade methods, built from
 * localized message values. It sets the panel title in SetLabels and builds the text once in
 * initialize.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import javax.swing.JEditorPane;

/**
 * Introduction panel describing the media and network upgrade methods.
 *
 */

public class UpgradeMethodIntroPanel extends CommonPanel implements ServerConfigConstants {
	private static final long serialVersionUID = 1L;

	protected void initialize() {
		sdb.Trace(this, "initialize", "enter");
    	// Called without a description, unlike the panels that pass one from their messages.
    	commonInit();

		JEditorPane jHtmlText = new JEditorPane();
		jHtmlText.setEditable(false);
		jHtmlText.setFont(font.deriveFont(11.0f));
		jHtmlText.setBackground(background);
		jHtmlText.setContentType("text/html");
		jHtmlText.setOpaque(true);
		// Inline style sets the font and size for all of the HTML text; the editor pane's own font
		// does not govern HTML content.
		String text = "<div style=\"font-family:san-serif;font-size:12\" >"; // set text font and size
		// Each message value is inserted as is, so any HTML markup in the message file is
		// rendered.
		text = text + "<p>" + proxy.getValue("UpgradeMethodIntroPanel.Intro") + "</p>";
		text = text + "<p>" + proxy.getValue("UpgradeMethodIntroPanel.Media") + "</p>";
		text = text + "<p>" + proxy.getValue("UpgradeMethodIntroPanel.Network") + "</p>";
		text = text + "<ul>";							 
		text = text + "<li>" + proxy.getValue("UpgradeMethodIntroPanel.NetworkBullet1") + "</li>";
		text = text + "<li>" + proxy.getValue("UpgradeMethodIntroPanel.NetworkBullet2") + "</li>";
		// A nested list inside the outer list puts NetworkBullet2a under the second network
		// bullet; each ul is closed in reverse order.
		text = text + "<ul>";							 
		text = text + "<li>" + proxy.getValue("UpgradeMethodIntroPanel.NetworkBullet2a") + "</li>";
		text = text + "</ul>";	
		text = text + "</ul>";
		text = text + "</div>";
		
		jHtmlText.setText(text); 
		add(jHtmlText);
		sdb.Trace(this, "initialize", "exit");
	}
	
	
    /**
     * Only traces a missing title; there is no fallback text.
     */
    protected void SetLabels() {
    	sdb.Trace(this, "SetLabels", "enter");
    	
    	PanelTitle = proxy.getValue("UpgradeMethodIntroPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0)
			sdb.Trace(this, "SetLabels", "UpgradeMethodIntroPanel.PanelTitle not found in msg file.");
		
		sdb.Trace(this, "SetLabels", "exit");
    }


}
