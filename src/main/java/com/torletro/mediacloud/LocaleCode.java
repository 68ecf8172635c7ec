/*
 * Each constant holds the string sent as the locale parameter.
 */
package com.torletro.mediacloud;

// List of supported locale codes
enum LocaleCode {
		EN_US ("en_US"),
		ZH_TW ("zh_TW"),
		ZH_CN ("zh_CN"),
		JA_JP ("ja_JP"),
		FR_FR ("fr_FR"),
		KO_KR ("ko_KR"),
		ES_ES ("es_ES"),
		DE_DE ("de_DE"),
		IT_IT ("it_IT"),
		RU_RU ("ru_RU"),
		PT_BR ("pt_BR"),
		PT_PT ("pt_PT"),
;

	final String code;

	LocaleCode(String code) {
		this.code = code;
	}

	/**
	 * Matching is exact and case-sensitive: "en_US" finds EN_US, but "en_us" or "en" return null.
	 */
	static LocaleCode fromCode(String code) {
		for (LocaleCode item: LocaleCode.values()) {
			if (item.code.equals(code)) {
				return item;
			}
		}
		return null;
	}

}
