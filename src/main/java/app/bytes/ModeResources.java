/*
 * Maps device mode, fan speed, error codes and model numbers to colour, drawable or string
 * resources, or to display names, for the UI. Each method is a switch with a default branch, so
 * unknown numeric inputs still yield a result; a null Mode throws at the switch instead.
 */
package app.bytes;

import app.model.ClimaDevice;

import android.content.Context;

public abstract class ModeResources {

    /**
     * FAN and OFF share one colour, and AUTO shares the default with any other mode.
     */
    public static int getModeColor(ClimaDevice.Mode md) {
        int c;
        switch(md) {
            case COOLING:
                c = 2131099680;
                break;

            case HEATING:
                c = 2131099848;
                break;

            case DEHUMY:
                c = 2131099761;
                break;

            case FAN:
            case OFF:
                c = 2131099762;
                break;

            case AUTO:
            default:
                c = 2131099758;
        }

        return c;
    }

    /**
     * The layout of the error code depends on version. When version is 0, only the low five bits
     * are examined and each single-bit value selects its own message. For other versions, the upper
     * nibble flags an error and the low nibble selects which one. For example, 0x21 gives the
     * message that version 0 uses for 0x02, and 0x18 gives the one version 0 uses for 0x01.
     */
    public static String getErrorMessage(Context context, int version, int code) {
        String msg;
        if (version == 0) {
            // Masking with 0x1F ignores bits 5 and above, so in version 0 a code of 0x21 is
            // treated like 0x01. A value with several bits set, such as 0x03, falls to the default
            // message.
            switch (code & 0x1F) {
                case 0x01:
                    msg = context.getString(2131755219);
                    break;

                case 0x02:
                    msg = context.getString(2131755216);
                    break;

                case 0x04:
                    msg = context.getString(2131755217);
                    break;

                case 0x08:
                    msg = context.getString(2131755215);
                    break;

                case 0x10:
                    msg = context.getString(2131755218);
                    break;

                // Zero after masking gives the same no-error message that other versions return
                // for an empty upper nibble.
                case 0x00:
                    msg = context.getString(2131755221);
                    break;

                default:
                    msg = context.getString(2131755220);
            }
        } else {
            // an empty upper nibble means no error
            if ((code >> 4) == 0) {
                msg = context.getString(2131755221);
            } else {
                // Any non-zero upper nibble counts as an error, and only the low nibble picks the
                // message. Low values 4 to 7 and 9 to 15 give the default message; for example,
                // 0x15 selects it.
                switch (code & 0xF) {
                    case 0x00:
                        msg = context.getString(2131755215);
                        break;

                    case 0x01:
                        msg = context.getString(2131755216);
                        break;

                    case 0x02:
                        msg = context.getString(2131755217);
                        break;

                    case 0x03:
                        msg = context.getString(2131755218);
                        break;

                    case 0x08:
                        msg = context.getString(2131755219);
                        break;

                    default:
                        msg = context.getString(2131755220);
                }
            }
        }
        return msg;
    }

    /**
     * Speeds 0 to 3 each have their own icon; any other value, negative included, gets the
     * default.
     */
    public static int getFanIcon(int speed) {
        int resourceId;
        switch(speed) {
            case 0:
                resourceId = 2131230899;
                break;

            case 1:
                resourceId = 2131230875;
                break;

            case 2:
                resourceId = 2131230878;
                break;

            case 3:
                resourceId = 2131230895;
                break;

            default:
                resourceId = 2131230868;
        }

        return resourceId;
    }

    /**
     * OFF has no case of its own, so it shows the same icon as AUTO.
     */
    public static int getModeIcon(ClimaDevice.Mode md) {
        int resourceId;
        switch(md) {
            case COOLING:
                resourceId = 2131230985;
                break;

            case DEHUMY:
                resourceId = 2131230855;
                break;

            case HEATING:
                resourceId = 2131230987;
                break;

            case FAN:
                resourceId = 2131230997;
                break;

            case AUTO:
            default:
                resourceId = 2131230814;
        }

        return resourceId;
    }

    /**
     * There is no case for 3, so it shares the default label with every other unlisted value.
     */
    public static String getFanSpeedLabel(Context context, int mode) {

        switch (mode) {
            case 0:
                return context.getString(2131755173);
            case 1:
                return context.getString(2131755171);
            case 2:
                return context.getString(2131755172);
            case 4:
                return context.getString(2131755170);
            default:
                return context.getString(2131755169);
        }
    }


    /**
     * Known model codes map to fixed display names and anything else gives "N/A". Codes are
     * matched as ints, so a byte read as signed, such as (byte) 0x80, which is -128, matches no
     * case; pass the unsigned value.
     */
    public static java.lang.String getModelName(int model) {
        String hryString;
        switch (model) {
            case 0x80:
                hryString = "Unico Smart 10 SF";
                break;

            case 0x81:
                hryString = "Unico Smart 10 HP";
                break;

            case 0x82:
                hryString = "Unico Smart 12 SF";
                break;

            case 0x83:
                hryString = "Unico Smart 12 HP";
                break;
            case 0x7E:
                hryString = "Unico Easy HP";
                break;

            case 0x84:
                hryString = "Unico 12 HP EH";
                break;

            case 0x86:
                hryString = "Unico 10 HP EH";
                break;

            case 0x89:
                hryString = "Unico Air 8 SF";
                break;

            case 0x8A:
                hryString = "Unico Air 8 HP";
                break;


            default:
                hryString = "N/A";
        }
        return hryString;
    }
}
