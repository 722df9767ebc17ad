/*
 * Builds an LCDUI form for one of three modes (register, login or persona name) and shows it over
 * a game canvas. When the user picks OK, it reads the field values and hands them to the matching
 * NetworkListener call. When the user picks cancel, it makes the same call with empty arguments.
 * After either command it switches the display back to the previous canvas and drops its
 * references, so each instance is shown only once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FormScreen implements CommandListener {
	
	private Command okCommand;
	private Command cancelCommand;
	private TextField emailField;
	private TextField passwordField;
	private DateField dateField;
	private TextField personaField;
	private Form form;

	private GameCanvas previousScreen;

	private Display display;
	/** 0=register form, 1=login form, 2=persona name form. */
	private int mode;

	/**
	 * Shared scratch buffer for every localized label. Each getLocalizedText call overwrites it,
	 * so the String built from it must copy the characters before the next lookup.
	 */
	private char[] textBuffer;

	/**
	 * loginName prefills the email field only in mode 1; the other modes ignore it.
	 */
	public FormScreen(GameCanvas previous, String loginName, int mode) {
		this.previousScreen = previous;
		this.mode = mode;
		this.textBuffer = new char[128];

		switch (this.mode) {
			case 0:
				this.form = new Form(this.getLocalizedText(101));
				this.emailField = new TextField(this.getLocalizedText(103), "", 40, TextField.EMAILADDR);
				this.passwordField = new TextField(this.getLocalizedText(104), "", 12, TextField.PASSWORD | TextField.ANY);
				this.dateField = new DateField(this.getLocalizedText(114), DateField.DATE);
				this.form.append(this.emailField);
				this.form.append(this.dateField);
				this.form.append(this.passwordField);
				break;
			case 1:
				this.form = new Form(this.getLocalizedText(102));
				this.emailField = new TextField(this.getLocalizedText(103), loginName, 40, TextField.EMAILADDR);
				this.passwordField = new TextField(this.getLocalizedText(104), "", 12, TextField.PASSWORD | TextField.ANY);
				this.form.append(this.emailField);
				this.form.append(this.passwordField);
				break;
			case 2:
				this.form = new Form(this.getLocalizedText(119));
				this.personaField = new TextField(this.getLocalizedText(119), "", 12, TextField.ANY);
				this.form.append(this.personaField);
				break;
		}

		// OK and cancel are added in every mode, so commandAction must handle both for each mode.
		this.okCommand = new Command(this.getLocalizedText(124), Command.SCREEN, 1);
		this.cancelCommand = new Command(this.getLocalizedText(1), Command.STOP, 1);
		this.form.addCommand(this.okCommand);
		this.form.addCommand(this.cancelCommand);
	}

	/** Load and return a localized string by ID. */
	private String getLocalizedText(int stringId) {
		// loadText fills textBuffer and returns how many characters it wrote, which bounds the
		// String copied out below.
		int length = NetworkListener.loadText(this.textBuffer, 0, stringId, 0);
		return new String(this.textBuffer, 0, length);
	}

	/** Register as command listener and show this form. */
	public final void show(Display display) {
		this.display = display;
		// The listener is attached here rather than in the constructor, so commands are only
		// handled once the form has been shown.
		this.form.setCommandListener(this);
		this.display.setCurrent(this.form);
	}

	/** Re-show the form. */
	public final void redisplay() {
		// Needs show to have run first, because show is what sets display.
		this.display.setCurrent(this.form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		boolean submitted = false;

		if (command == this.okCommand) {
			switch (this.mode) {
				case 0:  // Register: login, date, password
					// With no date picked, submitted stays false and the form stays open.
					// Otherwise milliseconds become seconds, e.g. 86400000 becomes 86400.
					if (this.dateField.getDate() != null) {
						NetworkListener.register(this.emailField.getString(), this.dateField.getDate().getTime() / 1000L, this.passwordField.getString());
						submitted = true;
					}
					break;
				case 1:  // Login: username, password
					NetworkListener.login(this.emailField.getString(), this.passwordField.getString());
					submitted = true;
					break;
				case 2:  // Persona name
					NetworkListener.createPersona(this.personaField.getString());
					submitted = true;
			}
		} else if (command == this.cancelCommand) {
			switch (this.mode) {  // null args signal cancellation to the network layer
				case 0:
					NetworkListener.register(null, 0L, null);
					break;
				case 1:
					NetworkListener.login(null, null);
					break;
				case 2:
					NetworkListener.createPersona(null);
			}
			// Cancel always closes the form, whatever the mode.
			submitted = true;
		}

		if (submitted) {
			// Detaching the listener first stops further commands; after the fields are nulled,
			// form is null, so show and redisplay cannot be used again.
			this.form.setCommandListener(null);
			this.display.setCurrent(this.previousScreen);
			this.form = null;
			this.emailField = null;
			this.passwordField = null;
			this.dateField = null;
			this.personaField = null;
			this.okCommand = null;
			this.cancelCommand = null;
			this.textBuffer = null;
			System.gc();
		}
	}
}
