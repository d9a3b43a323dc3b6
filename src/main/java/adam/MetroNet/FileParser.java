package adam.MetroNet;

import java.awt.Frame;
import java.awt.TextArea;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an ariesNetlist file into the shared component table and a private table of wire
 * placeholders. performDRC then checks the placeholders and turns them into MetroWire objects in
 * the shared wirelist.
 */
public class FileParser {

	private Vector tokenStream; // The stream of tokens from the source file
	private Frame myParent; // My parent frame (contains everything)
	private Hashtable componentsByName; // Component table keyed by names
	private Hashtable wirelistByName; // Wirelist table keyed by names (acts as
										// a global wirelist)
	private Hashtable wirelistPlaceholdersByName; // Wire placeholders keyed by
													// names, turned into real
													// wires by the DRC
	private long anonymousWireCounter; // Counter for anonymous wires
	private TextArea consoleText; // Console to display output

	private boolean verbose = false; // Verbose (debugging) mode

	/*
	 * Constructor to set up internal variables. Take a frame as a parameter, to
	 * use as a parent for any error dialog boxes spawned by this class.
	 */
	public FileParser(Frame parent, Hashtable componentsByName,
			Hashtable wirelistByName, TextArea text) {
		// The component and wire tables belong to the caller and are filled in place; loading a
		// file adds to them rather than replacing them.
		myParent = parent;
		// Allocate vector for holding tokens recieved from input stream
		tokenStream = new Vector();
		// Set reference to global component list
		this.componentsByName = componentsByName;
		// Set reference to global wire list
		this.wirelistByName = wirelistByName;
		// Wirelist "placeholders"; these represent wires before they are
		// turned into true wire objects by the DRC system
		wirelistPlaceholdersByName = new Hashtable();
		anonymousWireCounter = 0;
		consoleText = text;
	}

	/*
	 * Load actual data from a specific filename. Check for a valid filename,
	 * and return silently if it doesn't exist.
	 */
	public void loadFile(String directory, String filename) {
		// If the filename doesn't appear to be valid on its face, return
		// silently
		if (filename == null || filename.length() == 0)
			return;
		// create a new FileReader object for the file specified
		FileReader inFileReader = null;
		try {
			File f = new File(directory, filename);
			// A missing or unreadable file throws an IOException here, which is shown in the
			// dialog below.
			inFileReader = new FileReader(f);
			// create a StreamTokenizer using the reader
			StreamTokenizer tokenizer = new StreamTokenizer(inFileReader); // for
																			// the
																			// netlist
			// Open up file, set tokenizer parameters. We call
			// tokenizer.nextToken() to get a token.
			tokenizer.eolIsSignificant(false);
			tokenizer.lowerCaseMode(false);
			// Both comment styles, and ';' to end of line, are stripped by the tokenizer, so the
			// parser never sees them.
			tokenizer.slashStarComments(true);
			tokenizer.slashSlashComments(true);
			tokenizer.quoteChar('"');
			// By default a word holds letters, and digits that follow a letter, so
			// "metroSwitch2d2" is one token. Without this, an underscore would end the word and
			// come back as a separate character token.
			tokenizer.wordChars('_', '_'); // add underscore to word symbols
											// list
			tokenizer.commentChar(';'); // semicolon starts a comment
			// Parse the stream
			try {
				parseStream(tokenizer);
			} catch (ParseException e) {
				new AlertDialog(myParent, "IO Error!", "IO Error Recieved:",
						e.getClass().getName() + ": ", e.getMessage());
				System.err.println("IO Error Recieved:");
				System.err.println(e.getClass().getName() + ": "
						+ e.getMessage());
			}
			// parseStream reports its own errors to the console and returns normally, so this line
			// runs after most malformed input too. lineno is the number of lines read up to where
			// parsing stopped.
			inFileReader.close();
			myParent.repaint();
			consoleText.append("File " + filename + " in directory "
					+ directory + " load successful: " + tokenizer.lineno()
					+ " lines.\n");
		} catch (IOException e) {
			new AlertDialog(myParent, "IO Error!", "IO Error Recieved:", e
					.getClass().getName()
					+ ": ", e.getMessage());
			System.err.println("IO Error Recieved:");
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Requires the stream to begin with "( ariesNetlist", then parses expressions until end of
	 * file. The ParseException in the signature is only thrown for a bad header.
	 */
	public void parseStream(StreamTokenizer tokenizer) throws ParseException {
		try {
			// The header "( ariesNetlist" is checked explicitly. Its closing ')' is later read by
			// parseExpression as an empty expression.
			tokenizer.nextToken(); // Read first token; it should be a (
			if (tokenizer.ttype != '(')
				throw new ParseException("Misformed File Header on line "
						+ tokenizer.lineno());
			// Advance a token and make sure it is the ariesNetlist identifier
			// that we're
			// after; otherwise, we have an error
			tokenizer.nextToken();
			if (tokenizer.ttype != StreamTokenizer.TT_WORD)
				throw new ParseException("Misformed File Header on line "
						+ tokenizer.lineno());
			if (!(tokenizer.sval.equals("ariesNetlist")))
				throw new ParseException(
						"Expected File of Type ariesNetlist on line "
								+ tokenizer.lineno());
			// Advance and parse the rest of the file until EOF
			try {
				// A ParseException from one expression stops parsing the rest of the file.
				// Components and placeholders added before it stay in the shared tables.
				while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
					// The end-of-file test has to read a token, so it is pushed back for
					// parseExpression to read again.
					tokenizer.pushBack();
					parseExpression(tokenizer);
				}
			} catch (ParseException e) {
				consoleText.append("Parser exception caught");
				consoleText.append(e.getClass().getName() + ": "
						+ e.getMessage());
			}
		} catch (IOException e) {
			consoleText.append("Tokenizer exception caught");
			consoleText.append(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/*
	 * This is the core parser; it's recursive
	 */
	public Hashtable parseExpression(StreamTokenizer tokenizer)
			throws ParseException {
		Hashtable retval = new Hashtable(); // parser output
		try {
			tokenizer.nextToken(); // read the next token and handle it
			switch (tokenizer.ttype) { // we have 3 options...
			// A '(' means a nested expression; recursing lets its leading word be dispatched.
			// Errors inside it are logged, and an empty table is returned in their place.
			case '(':
				try {
					if (verbose)
						consoleText.append("Entering parseExpression\n");
					retval = parseExpression(tokenizer);
				} catch (ParseException e) {
					consoleText.append("Parser exception caught\n");
					consoleText.append(e.getClass().getName() + ": "
							+ e.getMessage() + "\n");
				}
				break;
			// The empty table returned for ')' is what lets the graphic loop detect the end of its
			// section.
			case ')':
				// return silently, ignoring -- delimiter at start of
				// expression
				if (verbose)
					consoleText.append("Got a close paren\n");
				retval = new Hashtable();
				break;
			case StreamTokenizer.TT_WORD:
				// a word
				try {
					if (verbose)
						consoleText.append("Entering parseIdentifier\n");
					// Call parseIdentifier
					retval = parseIdentifier(tokenizer);
				} catch (ParseException e) {
					consoleText.append("Parser exception caught\n");
					consoleText.append(e.getClass().getName() + ": "
							+ e.getMessage() + "\n");
				}
				break;
			// Quoted strings, numbers and other characters cannot start an expression.
			default:
				retval = new Hashtable();
				throw new ParseException(
						"Expected identifier or delimiter in line "
								+ tokenizer.lineno());
			}
		} catch (IOException e) {
			consoleText.append("Tokenizer exception caught\n");
			consoleText.append(e.getClass().getName() + ": " + e.getMessage()
					+ "\n");
		}
		return retval;
	}

	/*
	 * Identifier routine: deals with identifiers in format: identifier ...
	 */
	public Hashtable parseIdentifier(StreamTokenizer tokenizer)
			throws ParseException {
		try {
			// Single word - first word in any expression, and first word of
			// the file.
			if (tokenizer.sval.equals("component")) {
				// get component name
				tokenizer.nextToken();
				// Component form: component name type (graphic ...). The graphic part is read by
				// the parseExpression call below.
				if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
					// Build a 'temp' object to put in the component table... of
					// course, that
					// requires a String to do it, which is dumb.
					String componentName = new String(tokenizer.sval);
					// ok, get component type
					tokenizer.nextToken();
					if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
						// check for the component type
						if (tokenizer.sval.equals("metroSwitch2d2")) {
							Hashtable attributes = new Hashtable();
							// Check to see if component instance exists
							// already
							if (componentsByName.contains(componentName)) {
								consoleText
										.append("Warning: component "
												+ componentName
												+ " repeated on line "
												+ tokenizer.lineno() + "\n");
								consoleText
										.append("Using first instance as component definition.\n");
							} else {
								componentsByName.put(componentName,
										new MetroSwitch2d2(componentName));
							}
							// Check attributes
							try {
								// The attribute expression is parsed even when the name was
								// already present, so the tokenizer stays aligned with the next
								// expression. If parsing fails, attributes stays empty and no
								// graphic setter is called.
								attributes = parseExpression(tokenizer);
							} catch (ParseException e) {
								consoleText.append("Parser exception caught\n");
								consoleText.append(e.getClass().getName()
										+ ": " + e.getMessage() + "\n");
							}
							/*
							 * Check attributes to see whether they all work.
							 * You can easily add more graphical attributes
							 * (color, etc) - just check for a specific keyword,
							 * like color
							 */
							MetroSwitch2d2 tempComp = (MetroSwitch2d2) componentsByName
									.get(componentName);
							// "origin" only marks that the origin keys are present; the
							// coordinates are read from originX and originY.
							if (attributes.containsKey("origin"))
								tempComp.setGfxOrigin(((Integer) attributes
										.get("originX")).intValue(),
										((Integer) attributes.get("originY"))
												.intValue());
							if (attributes.containsKey("color"))
								tempComp.setGfxColor(((Integer) attributes
										.get("colorR")).intValue(),
										((Integer) attributes.get("colorG"))
												.intValue(),
										((Integer) attributes.get("colorB"))
												.intValue());
							return (new Hashtable());
						} else if (tokenizer.sval.equals("metroSwitch2d1")) {
							Hashtable attributes = new Hashtable();
							// Check to see if component instance exists
							// already
							if (componentsByName.contains(componentName)) {
								consoleText
										.append("Warning: component "
												+ componentName
												+ " repeated on line "
												+ tokenizer.lineno() + "\n");
								consoleText
										.append("Using first instance as component definition.\n");
							} else {
								componentsByName.put(componentName,
										new MetroSwitch2d1(componentName));
							}
							// Check attributes
							try {
								attributes = parseExpression(tokenizer);
							} catch (ParseException e) {
								consoleText.append("Parser exception caught\n");
								consoleText.append(e.getClass().getName()
										+ ": " + e.getMessage() + "\n");
							}
							/*
							 * Check attributes to see whether they all work.
							 * You can easily add more graphical attributes
							 * (color, etc) - just check for a specific keyword,
							 * like color
							 */
							MetroSwitch2d1 tempComp = (MetroSwitch2d1) componentsByName
									.get(componentName);
							if (attributes.containsKey("origin"))
								tempComp.setGfxOrigin(((Integer) attributes
										.get("originX")).intValue(),
										((Integer) attributes.get("originY"))
												.intValue());
							if (attributes.containsKey("color"))
								tempComp.setGfxColor(((Integer) attributes
										.get("colorR")).intValue(),
										((Integer) attributes.get("colorG"))
												.intValue(),
										((Integer) attributes.get("colorB"))
												.intValue());
							return (new Hashtable());
						} else	if (tokenizer.sval.equals("metroProcV1")) {
							Hashtable attributes = new Hashtable();
							// Check to see if component instance exists
							// already
							if (componentsByName.contains(componentName)) {
								consoleText
										.append("Warning: component "
												+ componentName
												+ " repeated on line "
												+ tokenizer.lineno() + "\n");
								consoleText
										.append("Using first instance as component definition.\n");
							} else {
								componentsByName.put(componentName,
										new MetroProcessorV1(componentName));
							}
							// Check attributes
							try {
								attributes = parseExpression(tokenizer);
							} catch (ParseException e) {
								consoleText.append("Parser exception caught\n");
								consoleText.append(e.getClass().getName()
										+ ": " + e.getMessage() + "\n");
							}
							/*
							 * Check attributes to see whether they all work.
							 * You can easily add more graphical attributes
							 * (color, etc) - just check for a specific keyword,
							 * like color
							 */
							MetroProcessorV1 tempComp = (MetroProcessorV1) componentsByName
									.get(componentName);
							if (attributes.containsKey("origin"))
								tempComp.setGfxOrigin(((Integer) attributes
										.get("originX")).intValue(),
										((Integer) attributes.get("originY"))
												.intValue());
							if (attributes.containsKey("color"))
								tempComp.setGfxColor(((Integer) attributes
										.get("colorR")).intValue(),
										((Integer) attributes.get("colorG"))
												.intValue(),
										((Integer) attributes.get("colorB"))
												.intValue());
							return (new Hashtable());
						} else if (tokenizer.sval.equals("metroProcDummy")) {
							Hashtable attributes = new Hashtable();
							// Check to see if component instance exists
							// already
							if (componentsByName.contains(componentName)) {
								consoleText
										.append("Warning: component "
												+ componentName
												+ " repeated on line "
												+ tokenizer.lineno() + "\n");
								consoleText
										.append("Using first instance as component definition.\n");
							} else {
								componentsByName.put(componentName,
										new MetroProcessorDummy(componentName));
							}
							// Check attributes
							try {
								attributes = parseExpression(tokenizer);
							} catch (ParseException e) {
								consoleText.append("Parser exception caught.\n");
								consoleText.append(e.getClass().getName()
										+ ": " + e.getMessage() + "\n");
							}
							/*
							 * Check attributes to see whether they all work.
							 * You can easily add more graphical attributes
							 * (color, etc) - just check for a specific keyword,
							 * like color
							 */
							MetroProcessorDummy tempComp = (MetroProcessorDummy) componentsByName
									.get(componentName);
							if (attributes.containsKey("origin"))
								tempComp.setGfxOrigin(((Integer) attributes
										.get("originX")).intValue(),
										((Integer) attributes.get("originY"))
												.intValue());
							if (attributes.containsKey("color"))
								tempComp.setGfxColor(((Integer) attributes
										.get("colorR")).intValue(),
										((Integer) attributes.get("colorG"))
												.intValue(),
										((Integer) attributes.get("colorB"))
												.intValue());
							return (new Hashtable());
						} else if (tokenizer.sval.equals("metroProcDummyFlip")) {
							Hashtable attributes = new Hashtable();
							// Check to see if component instance exists
							// already
							if (componentsByName.contains(componentName)) {
								consoleText
										.append("Warning: component "
												+ componentName
												+ " repeated on line "
												+ tokenizer.lineno() + "\n");
								consoleText
										.append("Using first instance as component definition.\n");
							} else {
								componentsByName
										.put(componentName,
												new MetroProcessorDummyFlip(
														componentName));
							}
							// Check attributes
							try {
								attributes = parseExpression(tokenizer);
							} catch (ParseException e) {
								consoleText.append("Parser exception caught.\n");
								consoleText.append(e.getClass().getName()
										+ ": " + e.getMessage() + "\n");
							}
							/*
							 * Check attributes to see whether they all work.
							 * You can easily add more graphical attributes
							 * (color, etc) - just check for a specific keyword,
							 * like color
							 */
							MetroProcessorDummyFlip tempComp = (MetroProcessorDummyFlip) componentsByName
									.get(componentName);
							if (attributes.containsKey("origin"))
								tempComp.setGfxOrigin(((Integer) attributes
										.get("originX")).intValue(),
										((Integer) attributes.get("originY"))
												.intValue());
							if (attributes.containsKey("color"))
								tempComp.setGfxColor(((Integer) attributes
										.get("colorR")).intValue(),
										((Integer) attributes.get("colorG"))
												.intValue(),
										((Integer) attributes.get("colorB"))
												.intValue());
							return (new Hashtable());
						} else
							throw new ParseException(
									"Invalid component type on line "
											+ tokenizer.lineno());
					} else
						// no type name; probably an error
						throw new ParseException(
								"Expected component type on line "
										+ tokenizer.lineno());
				} else
					// no component name
					throw new ParseException(
							"Expected component name on line "
									+ tokenizer.lineno());
			} else if (tokenizer.sval.equals("graphic")) {
				// Entering graphics section - accumulate information in here
				Hashtable retval = new Hashtable();
				// Advance until we encounter two consecutive empty tables OR
				// an error.
				int numEmpties = 0;
				// Each attribute such as (origin (10 20)) comes back as a filled table, and the
				// ')' closing it then comes back as an empty one. So "(graphic (origin (10 20))
				// (color (1 2 3)))" gives counts 0,1,0,1,2, and the loop stops after consuming the
				// graphic's own ')'. A graphic section with no attributes yields only one empty
				// result from its own ')', so the loop goes on reading the tokens that follow. At
				// end of file the default branch of parseExpression throws, which ends the loop.
				do {
					Hashtable temp = parseExpression(tokenizer);
					// Build up table
					if (temp.size() > 0)
						numEmpties = 0;
					else
						numEmpties++;
					Enumeration e = temp.keys();
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						retval.put(key, temp.get(key));
					}
				} while (numEmpties < 2);
				return retval;
			} else if (tokenizer.sval.equals("origin")) {
				// Get attributes
				tokenizer.nextToken();
				// Form: origin (x y), with both values numeric.
				if (tokenizer.ttype != '(')
					throw new ParseException("Expected ( after origin on line "
							+ tokenizer.lineno());
				// Get X argument
				tokenizer.nextToken();
				if (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
					throw new ParseException(
							"Invalid numeric argumens to origin on line "
									+ tokenizer.lineno());
				// nval is a double; the cast drops any fraction, so 12.7 becomes 12.
				int x = (int) tokenizer.nval;
				// Get Y argument
				tokenizer.nextToken();
				if (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
					throw new ParseException(
							"Invalid numeric argumens to origin on line "
									+ tokenizer.lineno());
				int y = (int) tokenizer.nval;
				// get terminating paren
				tokenizer.nextToken();
				if (tokenizer.ttype != ')')
					throw new ParseException(
							"Expected ) after arguments on line "
									+ tokenizer.lineno());
				Hashtable retval = new Hashtable();
				// The value under "origin" is a presence marker only; the component code reads
				// originX and originY.
				retval.put(new String("origin"), new Integer(0));
				retval.put(new String("originX"), new Integer(x));
				retval.put(new String("originY"), new Integer(y));
				return retval;
			} else if (tokenizer.sval.equals("color")) {
				// Get attributes
				tokenizer.nextToken();
				// Form: color (r g b), with all three values numeric.
				if (tokenizer.ttype != '(')
					throw new ParseException("Expected ( after color on line "
							+ tokenizer.lineno());
				// Get R argument
				tokenizer.nextToken();
				if (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
					throw new ParseException(
							"Invalid numeric arguments to color on line "
									+ tokenizer.lineno());
				int r = (int) tokenizer.nval;
				// Get G argument
				tokenizer.nextToken();
				if (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
					throw new ParseException(
							"Invalid numeric arguments to color on line "
									+ tokenizer.lineno());
				int g = (int) tokenizer.nval;
				// Get B argument
				tokenizer.nextToken();
				if (tokenizer.ttype != StreamTokenizer.TT_NUMBER)
					throw new ParseException(
							"Invalid numeric arguments to color on line "
									+ tokenizer.lineno());
				int b = (int) tokenizer.nval;
				// get terminating paren
				tokenizer.nextToken();
				if (tokenizer.ttype != ')')
					throw new ParseException(
							"Expected ) after arguments on line "
									+ tokenizer.lineno());
				Hashtable retval = new Hashtable();
				// As with origin, "color" only marks that colorR, colorG and colorB are present.
				retval.put(new String("color"), new Integer(0));
				retval.put(new String("colorG"), new Integer(g));
				retval.put(new String("colorR"), new Integer(r));
				retval.put(new String("colorB"), new Integer(b));
				return retval;
			} else if (tokenizer.sval.equals("connections")) {
				// Entering connections section
				consoleText.append("Entering connections section\n");
				// Expected form: (connections (name (comp port) (comp port) length) ...). Both the
				// name and the length are optional. The ')' that closes the whole section ends the
				// loop and is consumed here.
				while (true) {
					// Declare variables to be used here
					int length = 0;
					String wireName = null, compName1 = null, compName2 = null, port1 = null, port2 = null;
					if (verbose)
						consoleText.append("Making\ta new connection\n");
					tokenizer.nextToken(); // get (
					if (tokenizer.ttype == ')') {
						// Terminating paren
						break;
					}
					if (tokenizer.ttype != '(')
						throw new ParseException(
								"Expected\t( in connections section on\tline "
										+ tokenizer.lineno());
					tokenizer.nextToken(); // get wire name
					// Handle possible unnamed (anonymous) wires
					if (tokenizer.ttype == '(') {
						wireName = null;
					} else {
						if (tokenizer.ttype != StreamTokenizer.TT_WORD)
							throw new ParseException(
									"Invalid wire\tname in\tconnections\tsection\ton line\t"
											+ tokenizer.lineno());
						wireName = tokenizer.sval;
						// get ( after wirename
						tokenizer.nextToken();
						if (tokenizer.ttype != '(')
							throw new ParseException(
									"Expected\t( after\twire name in connections section on\tline "
											+ tokenizer.lineno());
					}
					tokenizer.nextToken(); // get component name
					if (tokenizer.ttype != StreamTokenizer.TT_WORD)
						throw new ParseException(
								"Expected\tvalid component\tname in\tconnections\tsection\ton line\t"
										+ tokenizer.lineno());
					compName1 = tokenizer.sval;
					tokenizer.nextToken(); // get port name
					if (tokenizer.ttype != StreamTokenizer.TT_WORD)
						throw new ParseException(
								"Expected\tvalid port name\tin connections section on line "
										+ tokenizer.lineno());
					port1 = tokenizer.sval;
					tokenizer.nextToken(); // get )
					if (tokenizer.ttype != ')')
						throw new ParseException(
								"Expected\t) in connections section on\tline "
										+ tokenizer.lineno());
					// Check next identifier
					tokenizer.nextToken();
					if (tokenizer.ttype != '(')
						throw new ParseException(
								"Expected\t( in connections section on\tline "
										+ tokenizer.lineno());
					tokenizer.nextToken(); // get component name
					if (tokenizer.ttype != StreamTokenizer.TT_WORD)
						throw new ParseException(
								"Expected\tvalid component\tname in\tconnections\tsection\ton line\t"
										+ tokenizer.lineno());
					compName2 = tokenizer.sval;
					tokenizer.nextToken(); // get port name
					if (tokenizer.ttype != StreamTokenizer.TT_WORD)
						throw new ParseException(
								"Expected\tvalid port name\tin connections section on line "
										+ tokenizer.lineno());
					port2 = tokenizer.sval;
					tokenizer.nextToken(); // get )
					if (tokenizer.ttype != ')')
						throw new ParseException(
								"Expected\t) in connections section on\tline "
										+ tokenizer.lineno());
					// Get the wire length
					tokenizer.nextToken();
					if (tokenizer.ttype == ')') {
						// A length of 0, whether omitted or written as 0, selects the placeholder
						// constructors that take no length.
						length = 0; // no length given
					} else if (tokenizer.ttype != StreamTokenizer.TT_NUMBER) {
						throw new ParseException(
								"Expected\tinvalid\tlength specification in\tconnections\tsection\ton line"
										+ tokenizer.lineno());
					} else {
						// Got the length; grab final paren
						length = (int) tokenizer.nval;
						tokenizer.nextToken();
						if (tokenizer.ttype != ')')
							throw new ParseException(
									"Expected\t) in connections section on\tline "
											+ tokenizer.lineno());
					}
					// Add the wire
					if (wireName == null) {
						// Anonymous wires are named noname_wire0, noname_wire1 and so on. The
						// counter is never reset, so names stay unique across several files loaded
						// by the same parser.
						if (length == 0)
							wirelistPlaceholdersByName
									.put(new String(
											"noname_wire"
													+ (new Long(
															anonymousWireCounter))
															.toString()),
											new MetroWirePlaceholder(compName1,
													port1, compName2, port2));
						else
							wirelistPlaceholdersByName.put(
									new String("noname_wire"
											+ (new Long(anonymousWireCounter))
													.toString()),
									new MetroWirePlaceholder(compName1, port1,
											compName2, port2, length));
						anonymousWireCounter++;
					} else // Wire has a name
					{
						// A repeated wire name replaces the earlier placeholder.
						if (length == 0)
							wirelistPlaceholdersByName.put(wireName,
									new MetroWirePlaceholder(compName1, port1,
											compName2, port2, wireName));
						else
							wirelistPlaceholdersByName.put(wireName,
									new MetroWirePlaceholder(compName1, port1,
											compName2, port2, length, wireName));
					}
				}
				return (new Hashtable());
			} // If connections section
			else if (tokenizer.sval.equals("version")) {
				// Ignore the version and skip its argument
				tokenizer.nextToken();
				return (new Hashtable());
			} else // invalid identifier in the context of an incomplete
					// expression
				throw new ParseException("Expected valid identifier on line"
						+ tokenizer.lineno());
		} catch (IOException e) {
			consoleText.append("Tokenizer exception caught\n");
			consoleText.append(e.getClass().getName() + ": " + e.getMessage()
					+ "\n");
			return (new Hashtable());
		}
	}

	/*
	 * Reciting routine: just prints the wire placeholders out w/o regard to
	 * matching.
	 */
	public void reciteTokens(TextArea consoleText) {
		// This enumeration is replaced on the next line; only the placeholders are listed.
		Enumeration e = componentsByName.keys();
		e = wirelistPlaceholdersByName.keys();
		while (e.hasMoreElements()) {
			String wire = (String) e.nextElement();
			consoleText.append("Wire: " + wire + "\n");
			consoleText.append("  Attributes: \n");
			MetroWirePlaceholder wp = (MetroWirePlaceholder) wirelistPlaceholdersByName
					.get(wire);
			consoleText.append("  Source: " + wp.getSource() + ", port: "
					+ wp.getSourcePort() + "\n");
			consoleText.append("  Destination: " + wp.getDestination()
					+ ", dest: " + wp.getDestPort() + "\n");
			consoleText.append("  Length: " + wp.getLength() + "\n");
		}
	}

	/*
	 * Like reciteTokens, but for the actual wirelist; prints out
	 * information about the wires
	 */
	public void reciteWires(TextArea consoleText) {

		Enumeration e = wirelistByName.keys();

		while (e.hasMoreElements()) {
			String wire = (String) e.nextElement();
			consoleText.append("Wire: " + wire + "\n");
			consoleText.append("  Attributes: \n");
			// Every entry is cast to MetroWire, which is all that performDRC stores here.
			DigitalComponent dc = (DigitalComponent) wirelistByName.get(wire);
			MetroWire wp = (MetroWire) dc;
			consoleText.append("  Source: " + wp.getSource().getName()
					+ ", port: " + wp.getSourcePort() + "\n");
			consoleText.append("  Destination: " + wp.getDestination().getName()
					+ ", dest: " + wp.getDestPort() + "\n");
		}
	}

	/*
	 * DRC Engine
	 */

	public void performDRC() throws ParseException {
		// For now, just check for ports matching component lists
		Enumeration e = wirelistPlaceholdersByName.keys();
		while (e.hasMoreElements()) {
			// DRC works by converting placeholders to true wires
			// Grab instance from hashtable and do a basic port check

			String wireName = (String) e.nextElement();
			MetroWirePlaceholder wp = (MetroWirePlaceholder) wirelistPlaceholdersByName
					.get(wireName);
			// Source and Destination first
			if (!componentsByName.containsKey(wp.getSource()))
				throw new ParseException("Invalid source component "
						+ wp.getSource() + " on wire " + wp.getName());
			// Check To See If The Port Is Valid
			DigitalComponent dp = (DigitalComponent) componentsByName.get(wp
					.getSource());
			// Get portList
			Hashtable pl = dp.getPortList();
			// Check for source port in this table
			if (!pl.containsKey(wp.getSourcePort()))
				throw new ParseException("Invalid source port "
						+ wp.getSourcePort() + " on component "
						+ wp.getSource());

			if (!componentsByName.containsKey(wp.getDestination()))
				throw new ParseException("Invalid destination component "
						+ wp.getDestination() + " on wire " + wp.getName());
			// Check To See If The Port Is Valid
			dp = (DigitalComponent) componentsByName.get(wp.getDestination());
			// Get portList
			pl = dp.getPortList();
			// Check for destination port in this table
			if (!pl.containsKey(wp.getDestPort()))
				throw new ParseException("Invalid destination port "
						+ wp.getDestPort() + " on component "
						+ wp.getDestination());
			// Wires are stored under the placeholder's name, so placeholders converted before a
			// failed check stay in wirelistByName when the exception propagates. Placeholders are
			// not removed, so running the check again replaces the same entries.
			wirelistByName.put(wp.getName(), new MetroWire(
					(DigitalComponent) componentsByName.get(wp.getSource()), wp
							.getSourcePort(), (DigitalComponent) componentsByName
							.get(wp.getDestination()), wp.getDestPort(), wp
							.getLength(), wp.getName()));
			// Add reverse wire
			String rev_dest = wp.getDestPort();
			// replace o with i & v/v
			if (rev_dest.charAt(0) == 'o')
				rev_dest = rev_dest.replace('o', 'i');
			else
				rev_dest = rev_dest.replace('i', 'o');
			String rev_src = wp.getSourcePort();
			if (rev_src.charAt(0) == 'o')
				rev_src = rev_src.replace('o', 'i');
			else
				rev_src = rev_src.replace('i', 'o');
			// The reverse wire runs from destination back to source with the same length. Names
			// taken from the file are word tokens, and '#' is not a word character, so the "_r#v_"
			// prefix cannot match a name from the file.
			wirelistByName
					.put("_r#v_" + wp.getName(), new MetroWire(
							(DigitalComponent) componentsByName.get(wp
									.getDestination()), rev_dest,
							(DigitalComponent) componentsByName.get(wp
									.getSource()), rev_src, wp.getLength(),
							"_r#v_" + wp.getName()));

		}
	}
}
