package com.telbetix.iotspi.kepman;

/**
 * One gateway tag as read by KepMan: its id (nome), its value (valore) and the gateway's timestamp.
 */
public class KepVar {

	private String nome;
	private String valore;
	private long timeout;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getValore() {
		return valore;
	}

	public void setValore(String valore) {
		this.valore = valore;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return valore + " (t=" + timeout + ")";
	}
}
