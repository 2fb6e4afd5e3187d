package com.selsafen;

import static org.junit.Assert.*;

import com.quatafen.voize.app.R;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;

public class SmokeTest extends AppHarness {
	@Test
	public void signInRegisters() {
		MainActivity main = signIn("5544", "1001", "pass1001");
		waitFor("balance", () -> text(main, R.id.balance).equals("$ 12.50"));
	}
}
