/**
 * 异步发送请求
 */
class RequestWorker implements Runnable{
	private final MessageCanvas ui;
	/**
	 * Keeps the canvas given, while run() works through MessageCanvas statics.
	 */
	RequestWorker(MessageCanvas ui){
		this.ui = ui;
	}

	public void run() {
		try {
		
			MessageCanvas.setHint("==申请发送==");
			// result is true only when sendMessage returns 4; the hint then reports it.
			MessageCanvas.result = MessageCanvas.currentScreenOf().sendMessage(MessageCanvas.title, MessageCanvas.footer) == 4;
			
			MessageCanvas.setHint("==操作" + (MessageCanvas.result ? "成功" : "失败") + "==");					
			MessageCanvas.busy = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
