package com.zaltavik.shared;

public final class R {
  private R() {
  }
}
