/*
 * Native control listing the given languages, with one selectable from code and changes reported
 * through the shared OnValueChangedListener event interface.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.model.Language;
import com.raldelio.ondagocommon.ui.control.event.OnValueChangedListener;

import java.util.List;

public interface LanguageSelectorControl extends NativeControl {

  void setLanguages(List<Language> languages);
  void setSelectedLanguage(Language language);
  void setValueChangedListener(OnValueChangedListener listener);		
}
