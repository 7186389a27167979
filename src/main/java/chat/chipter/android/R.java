package chat.chipter.android;

public final class R {
  private R() {}

  public static final class color {
    public static final int chipter_dialog_action_dark = 0x7f010000;
    public static final int chipter_dialog_action_light = 0x7f010001;
    public static final int chipter_dialog_text_dark = 0x7f010002;
    public static final int chipter_dialog_text_light = 0x7f010003;

    private color() {}
  }

  public static final class drawable {
    public static final int chipter_dialog_background_dark = 0x7f020000;
    public static final int chipter_dialog_background_light = 0x7f020001;
    public static final int ic_call_status = 0x7f020002;
    public static final int ic_chipter = 0x7f020003;
    public static final int login_mountains = 0x7f020004;

    private drawable() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f030000;
    public static final int ChipterDialogButton_Dark = 0x7f030001;
    public static final int ChipterDialogButton_Light = 0x7f030002;
    public static final int ChipterDialogTheme_Dark = 0x7f030003;
    public static final int ChipterDialogTheme_Light = 0x7f030004;
    public static final int IncomingCallTheme = 0x7f030005;

    private style() {}
  }

  public static final class xml {
    public static final int data_extraction_rules = 0x7f040000;
    public static final int network_security_config = 0x7f040001;

    private xml() {}
  }
}
