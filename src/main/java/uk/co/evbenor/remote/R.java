package uk.co.evbenor.remote;

public final class R {

	private R() {
		
	}
	
	public final static class drawable {
		
		public static int ic_launcher = 0x7f040006;
		
		private drawable() {			
		}
		
	}

	public final static class style {
		
		public static int ControlyTheme = 0x7f0a0000;
		
		private style() {	
		}
		
	}
	
}
