package app.condi.app.condi;

import android.app.DatePickerDialog;
import android.content.Context;

/*
 * DatePickerDialog que se usa solo en la API 24, con el contexto ya envuelto en
 * R.style.MySpinnerDatePickerStyle por quien lo crea.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

    public FixedHoloDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }
}
