package uk.co.evbenor.remote.broadcast;

public final class R {
	
	private R() {
	}
	
}
