/*
 * Turns device enums and temperatures into display strings taken from resources. Enum values
 * without a label map to an empty string, and a null enum throws at its switch.
 */
package app.bytes;

import app.model.ClimaDevice;

import android.content.Context;

import java.util.Locale;

public abstract class LabelUtils {


    public static String getFanSpeedText(Context context, ClimaDevice.FanSpeed value) {
        switch (value) {
            case AUTO: return context.getString(2131755202);
            case MAX:  return context.getString(2131755203);
            case MID:  return context.getString(2131755204);
            case LOW:  return context.getString(2131755205);
            default:
            return "";
        }
    }


    public static String getSwingText(Context context, ClimaDevice.SwingMode value) {
        switch (value) {
            case FIXED: return context.getString(2131755206);
            case SWING: return context.getString(2131755207);
            default:
            return "";
        }
    }


    public static String getModeText(Context context, ClimaDevice.Mode value) {
        switch (value) {
            case AUTO:  return context.getString(2131755208);
            case COOLING:  return context.getString(2131755209);
            case DEHUMY:  return context.getString(2131755210);
            case FAN:  return context.getString(2131755211);
            case HEATING:  return context.getString(2131755212);
            // OFF shares the default branch, so it gets an empty label.
            case OFF:
            default:
            return "";
        }
    }


    public static String getTemperatureText(Context context, double value) {
        // The resource string is used as the format pattern with value as its single argument. The
        // default locale decides separators such as the decimal mark.
        return String.format(Locale.getDefault(), context.getString(2131755213), value);
    }
}
