package app.condi.app.condi;

import androidx.appcompat.app.AppCompatActivity;

public class ChatMensajesActivity extends AppCompatActivity {
}
