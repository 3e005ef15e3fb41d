/*
 * Shows a yes/no prompt over an existing render chain: start adds renderers for scope 122, puts
 * the header and prompt text in the script variables "h1" and "t1", includes prompt.map and runs
 * "doPrompt". Script calls "yes" and "no" record the answer and "doNotify" reports it, either to
 * the PromptStateDismissListener or, without one, through hide. hide queues PROMPT_STATE_EXIT, and
 * onEvent answers it by running "hidePrompt", so the prompt closes on a later event dispatch
 * rather than inside the caller. The back button reports a "no" answer the same way.
 */
package com.britevo.game.robots.state;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.character.LargeObject;
import com.britevo.game.engine.character.TextObject;
import com.britevo.game.engine.event.IEventListener;
import com.britevo.game.engine.renderer.IRenderer;
import com.britevo.game.engine.renderer.LargeObjectRenderer;
import com.britevo.game.engine.renderer.RenderChain;
import com.britevo.game.engine.renderer.TextRenderer;
import com.britevo.game.engine.timer.state.ScriptState;
import com.britevo.game.robots.AppGlobals;
import com.britevo.game.robots.free.R;

public class PromptState extends ScriptState implements IEventListener {
	
	/**
	 * Event id that this state listens for only between start and stop.
	 */
	private static final int PROMPT_STATE_EXIT = 3000;
	private LargeObjectRenderer m_largeObjectRenderer;
	private TextRenderer m_textRenderer;
	private int m_customObjectRendererScope = 122;
	private int m_rendererRef;
	private int m_rendererFlags;
	private String m_headerText;
	private String m_promptText;
	/**
	 * Stays false unless the "yes" script call runs; the back button forces it false.
	 */
	private boolean m_yesResponse = false;
	private PromptStateDismissListener m_listener;

	public PromptState(EngineActivity engineActivity, int rendererRef, int rendererFlags, String headerText, String promptText, PromptStateDismissListener listener) {
		super(engineActivity, R.id.gameView);
		m_rendererRef = rendererRef;
		m_rendererFlags = rendererFlags;
		m_headerText = headerText;
		m_promptText = promptText;
		m_listener = listener;
	}
	
	public boolean isYesResponse() {
		return m_yesResponse;
	}
	
	public void hide() {
		// Queues the event instead of running "hidePrompt" directly, so a listener may call it
		// from onDismiss.
		gameManager.eventManager.queueEvent(PROMPT_STATE_EXIT, null);
	}
	
	@Override
	public void start() {
		super.start();
		
		//create renderers
		final int objectZ = Integer.MAX_VALUE - 5;
		RenderChain chain = view.gameRenderer.findRenderChain(m_rendererRef);
		m_largeObjectRenderer = new LargeObjectRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, objectZ);
		m_textRenderer = new TextRenderer(m_customObjectRendererScope, IRenderer.RENDERER_TYPE_SCREEN, objectZ+1);
		chain.addRenderer(m_largeObjectRenderer);
		chain.addRenderer(m_textRenderer);
		
		//set message fields
		setNamedObject("h1", m_headerText);
		setNamedObject("t1", m_promptText);
		
		//finish startup (which shows prompt when complete)
		gameManager.includeScriptsFromGameMap("prompt.map");
		// The listener is registered before "doPrompt" runs.
		gameManager.eventManager.addEventListener(PROMPT_STATE_EXIT, this);
		executeScript("doPrompt");
	}
	
	@Override
	public void stop() {
		super.stop();
		gameManager.eventManager.removeEventListener(PROMPT_STATE_EXIT, this);
		RenderChain chain = view.gameRenderer.findRenderChain(m_rendererRef);
		chain.removeRenderer(m_largeObjectRenderer);
		chain.removeRenderer(m_textRenderer);
		// Drops the prompt bitmap definition so it is not kept after the prompt closes.
		activity.bitmapManager.clearBitmapDefinition(AppGlobals.BITMAP_REFERENCE_PROMPT);
	}
	
	@Override
	public LargeObject createNamedLargeObject(String name, int charId, float mapColumn, float mapRow, boolean isBanner) {
		// Every charId gets the same 10 by 6 region of the prompt bitmap.
		LargeObject lgobj = new LargeObject(charId, new RectF(0, 0, 10, 6), new PointF(mapColumn, mapRow), AppGlobals.BITMAP_REFERENCE_PROMPT);
		lgobj.rendererScope = m_customObjectRendererScope;
		return lgobj;
	}
	
	@Override
	public TextObject createNamedTextObject(String name, String text, float mapColumn, float mapRow, float textSize, boolean highlighted) {
		TextObject tobj = super.createNamedTextObject(name, text, mapColumn, mapRow, textSize, highlighted);
		tobj.rendererScope = m_customObjectRendererScope;
		
		// The first letter of the name picks the style: 't' for body text, 'h' for the header, 'n'
		// and 'y' for the buttons, with no left-aligned and yes right-aligned; other names keep
		// the superclass styling.
		char controlByte = name.charAt(0);
		if (controlByte=='t') {
			tobj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			tobj.color = 0xffc2bf20;
		} else if (controlByte=='h') {
			tobj.setTypeface(activity, AppGlobals.FONT_8_BIT);
			tobj.color = 0xc0333333;
		} else if (controlByte=='n' || controlByte=='y') {
			tobj.alignment = (controlByte=='n') ? Paint.Align.LEFT : Paint.Align.RIGHT;
			tobj.setTypeface(activity,  AppGlobals.FONT_DIGITAL);
			tobj.color = 0xc0333333;
		}
		
		return tobj;
	}
	
	@Override
	public int createNamedSound(String name) {
		// Every sound name resolves to the tick sound.
		return R.raw.tick;
	}
	
	@Override
	public void callExternal(String type, final Object... args) {
		// args[0] must be a TextObject for every call type, since its colour is always set: "yes",
		// "no" and unknown types get 0xff111111, "doNotify" gets 0xc0333333 after the answer has
		// been reported.
		int customColor = 0xff111111;
		if (type.equals("yes")) {
			m_yesResponse = true;
		} else if (type.equals("no")) {
			m_yesResponse = false;
		} else if (type.equals("doNotify")) {
			customColor = 0xc0333333;
			doNotifyComplete();
		}
		((TextObject)args[0]).color = customColor;
	}
	
	@Override
	public boolean onBackButtonExit() {
		// Back counts as "no" and is reported like a "doNotify" call.
		m_yesResponse = false;
		doNotifyComplete();
		return false;
	}
	
	@Override
	public void onTick(int tickCtr) {
		super.onTick(tickCtr);
		view.gameRenderer.render(m_rendererRef, m_rendererFlags);
	}
	
	private void doNotifyComplete() {
		// With a listener, closing is left to it; without one, the prompt hides itself.
		if (m_listener!=null) {
			m_listener.onDismiss(this, m_yesResponse);
		} else {
			hide();
		}
	}
	
	@Override
	public void onEvent(int eventType, Object data) {
		if (eventType==PROMPT_STATE_EXIT) {
			executeScript("hidePrompt");
		}
	}
	
	public interface PromptStateDismissListener {
		public void onDismiss(PromptState prompt, boolean selection);
	}
}
