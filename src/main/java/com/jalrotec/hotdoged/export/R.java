package com.jalrotec.hotdoged.export;

public final class R {
	 public static final class style {
		 public static final int AppBaseTheme = 2131296268;
		 public static final int AppTheme = 2131296425;
	 }
	 public static final class string {
		 public static final int app_name = 2131165247;
	 }
	 public static final class layout {
		 public static final int main = 2130903111;
	 }
	 public static final class drawable {
		 public static final int ic_launcher = 2130837645;
	 }
}
