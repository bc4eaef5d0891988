package app.condi.app.condi;

import androidx.appcompat.app.AppCompatActivity;

public class ElegirUniversidadActivity extends AppCompatActivity {
}
