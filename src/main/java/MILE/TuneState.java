package MILE;

final class TuneState {

	int size;
	byte[] buffer;	
	byte[] tempBuffer;	
	int offset;
	int length;
	SoundHandler handler;
	
	byte[] data;
	int position;
	
	/**
	 * Static, so one counter is shared by every TuneState.
	 */
	static int counter=0;
	int flags;
	int mode;
	int index=0;
	int step=1;
	int limit=5;
	String name;
	
	TuneState() {
		
	}
}
