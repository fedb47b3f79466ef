package com.elrelix.webclient.shared.ui.icons;

/**
 * The icon a preview row shows for the kind of record it stands for.
 */
public enum FWIconType {
	COMPANY,
	LIST,
	OBJECT,
	USER,
	PROECT
}
