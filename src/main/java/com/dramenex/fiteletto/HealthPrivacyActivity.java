/*
 * Shows a fixed Portuguese notice on how the app reads and keeps health data, as one padded text
 * view built in code with no layout resource.
 */
package com.dramenex.fiteletto;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HealthPrivacyActivity extends Activity {
	/**
	 * Padding values are raw pixels in the order left, top, right, bottom; the text size of 18 is
	 * in scaled pixels.
	 */
	@Override public void onCreate(Bundle state) { super.onCreate(state); TextView text = new TextView(this); text.setPadding(32,48,32,32); text.setTextSize(18); text.setText("SeleFit · Dados de saúde\n\nVocê escolhe os dados que deseja compartilhar. Lemos apenas as categorias autorizadas, durante o uso do aplicativo. Passos, sono, distância, calorias, peso e atividades importados ficam privados na sua conta. Dados de relógios são recebidos quando o dispositivo sincroniza com o Health Connect. Você pode revogar o acesso no Android e apagar a conexão no SeleFit. Não escrevemos ou alteramos seus registros no Health Connect.\n\nPolítica completa: https://fitness-app.example/privacidade"); setContentView(text); }
}
