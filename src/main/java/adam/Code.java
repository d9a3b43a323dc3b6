/*
 * Assembles an ADAM assembly file into a list of instruction objects in two passes. loadFile first
 * reads the lines, removing comments, address columns and labels and recording the instruction
 * index of each label. It then calls make on each remaining line, which classifies the operands
 * and picks the instruction class from FORMS. The new instructions and labels replace the old ones
 * only when every line assembles; threads then fetch instructions by index through get, starting
 * at getMain.
 */
package adam;

import adam.MetroNet.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A thread's code segment: the instructions of an ADAM assembly file.
 * loadFile assembles a file; a line is [label:] MNEMONIC operands [; comment],
 * and the listings getDesc() prints (with their 0xADDR column) load back.
 */
public class Code {
    public String name = "";
    public long nameCode;
    public boolean immortal, debug, quiet;

    private Vector code = new Vector();
    private Hashtable labels = new Hashtable();
    private TstateGUI gui;

    // operand kinds (q queue, n number, l label or number, s string), then mnemonics;
    // the pair's index / 2 picks the instruction class in make()
    private static final String[] FORMS = {
        "qqq", " add sub mul div and or xor shr shl sra seq sne slt sgt sle sge fadd fsub fmul fdiv"
            + " fseq fsne fslt fsgt fsle fsge mapq mapqc exch allocate spawn ",
        "qnq", " addc subc mulc divc andc orc xorc shrc shlc srac seqc snec sltc sgtc slec sgec faddc"
            + " fsubc fmulc fdivc fseqc fsnec fsltc fsgtc fslec fsgec allocatec spawnc ",
        "qq", " move not jmpl spawn allocate sic sqrt random ptrsize toreal toint extag mapsq sempty"
            + " mms mml migrate printspec printspecb ",
        "nq", " movecf movecl moveci movecs movecc allocatec ",
        "lq", " brl spawnc spawn movecl spawnlbc ",
        "l", " br ",
        "ql", " brz brnz brne ",
        "q", " jmp brel consume setstat setex printq printqnnl printqx printqnnlx evictq procid flushq"
            + " eeq random frandom radius unmapq getstat getex mapdrop ",
        "sq", " file ",
        "nn", " halt cycles ",
        "", " nop halt throw cycles yield msync anchor ",
        "s", " print prints "
    };
    /**
     * Group 2 is whatever follows the colon, and it may hold another label.
     */
    private static final Pattern LABEL = Pattern.compile("([A-Za-z_.$][\\w.$]*)\\s*:(.*)");

    public void loadFile(String dir, String fname) throws ParseException {
        if (fname == null) throw new ParseException("no file given, line 0");
        // dir is joined as a plain string prefix, so it must end with a separator; if that path is
        // not a file, fname alone is tried, then a class path resource of that name.
        File f = new File(dir == null ? fname : dir + fname);
        if (!f.isFile()) f = new File(fname);
        String where = f.isFile() ? f.getPath() : fname;
        Vector lines = new Vector(), insts = new Vector();
        Hashtable labs = new Hashtable();
        int lineNo = 0;
        try {
            InputStream in = f.isFile() ? new FileInputStream(f)
                : Code.class.getClassLoader().getResourceAsStream(fname);
            if (in == null) throw new IOException("file not found");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // pass 1: strip comments, addresses and labels; labels name the next instruction
            for (String s; (s = r.readLine()) != null; ) {
                lineNo++;
                int c = -1;
                boolean inStr = false;
                // The first semicolon outside double quotes starts the comment, so a quoted string
                // may contain semicolons; the comment text is kept and passed to the instruction.
                for (int i = 0; i < s.length() && c < 0; i++) {
                    if (s.charAt(i) == '"') inStr = !inStr;
                    else if (s.charAt(i) == ';' && !inStr) c = i;
                }
                String com = c < 0 ? "" : s.substring(c).trim();
                s = (c < 0 ? s : s.substring(0, c)).replace('\u00a4', ' ').trim()
                    .replaceFirst("^0[xX][0-9A-Fa-f]+(\\s+|$)", "");
                // Several labels can come before one instruction; each maps to lines.size(), the
                // index the next instruction will get, so a label after the last instruction
                // points one past the end, where get yields halt.
                for (Matcher m; (m = LABEL.matcher(s)).matches(); s = m.group(2).trim())
                    labs.put(m.group(1), new Integer(lines.size()));
                if (s.length() > 0) lines.add(new Object[] { new Integer(lineNo), s, com });
            }
            r.close();
        } catch (IOException e) {
            throw new ParseException(where + ", line " + lineNo + ": " + e.getMessage());
        }
        // pass 2: build the instructions
        for (int i = 0; i < lines.size(); i++) {
            Object[] l = (Object[]) lines.get(i);
            AdamExec ae = null;
            try {
                // A runtime exception, such as a queue number above 127 or a bad literal, is
                // treated like a line that fits no form.
                ae = make(i, (String) l[1], (String) l[2], labs);
            } catch (RuntimeException e) {
            }
            if (ae == null)
                throw new ParseException(where + ", line " + l[0] + ": cannot assemble \"" + l[1] + "\"");
            insts.add(ae);
        }
        // The code is replaced only here, after every line has assembled, so a failed load leaves
        // the previous code and labels in place.
        code.clear();
        code.addAll(insts);
        labels = labs;
        name = where;
        if (debug && !quiet)
            for (int i = 0; i < code.size(); i++) System.out.println(get(i).getDesc());
    }

    // One instruction from "mnemonic operands"; null when no form fits.
    private static AdamExec make(int n, String s, String com, Hashtable labs) {
        String op = s.split("\\s+")[0].toLowerCase();
        Vector ops = new Vector();
        String rest = s.substring(op.length()).trim(), sig = "";
        boolean inStr = false;
        // The scan runs to i == rest.length() so that the last operand is flushed; commas inside
        // quotes do not split, and a line with no operands gives the signature "".
        for (int i = 0, from = 0; i <= rest.length() && rest.length() > 0; i++) {
            if (i == rest.length() || rest.charAt(i) == ',' && !inStr) {
                String o = rest.substring(from, i).trim();
                ops.add(o);
                // Each operand adds one letter: a queue such as q3 or @q3 gives q, a quoted string
                // gives s, anything else gives n; for example "addc q1, 5, q2" gives "qnq".
                sig += o.matches("@?[qQ]\\d+") ? "q" : o.matches("\".*\"") ? "s" : "n";
                from = i + 1;
            } else if (rest.charAt(i) == '"') inStr = !inStr;
        }
        String[] o = (String[]) ops.toArray(new String[0]);
        int f = 0;
        // The first pair whose form (with l read as n) equals the signature and whose list holds
        // the mnemonic wins, so "addc q1, 5, q2" stops at f = 2 and builds an InstOpc. movecl fits
        // both nq and lq; unless its first operand is a plain decimal integer, it skips nq and is
        // built by lq. If nothing fits, f ends at FORMS.length and make returns null.
        while (f < FORMS.length && !(FORMS[f].replace('l', 'n').equals(sig)
                && FORMS[f + 1].indexOf(" " + op + " ") >= 0
                && !(f == 6 && op.equals("movecl") && !o[0].matches("-?\\d+"))))
            f += 2;
        switch (f / 2) {
        case 0: return new InstOp(n, op, cc(o[0]), q(o[0]), cc(o[1]), q(o[1]), cc(o[2]), q(o[2]), com);
        case 1: {
            Number v = val(o[1], labs);
            return new InstOpc(n, op, cc(o[0]), q(o[0]), v instanceof Double, v.longValue(),
                               v.doubleValue(), cc(o[2]), q(o[2]), com);
        }
        case 2: return new InstUop(n, op, cc(o[0]), q(o[0]), cc(o[1]), q(o[1]), com);
        case 3: {
            Number v = val(o[0], labs);
            return new InstUopc(n, op, v instanceof Double, v.longValue(), v.doubleValue(),
                                cc(o[1]), q(o[1]), com);
        }
        case 4: return new InstBrac(n, op, val(o[0], labs).intValue(), cc(o[1]), q(o[1]), com);
        case 5: return new InstBra(n, op, val(o[0], labs).intValue(), com);
        case 6: return new InstBrc(n, op, cc(o[0]), q(o[0]), val(o[1], labs).intValue(), com);
        case 7: return new InstChg(n, op, cc(o[0]), q(o[0]), com);
        case 8: return new InstFile(n, op, str(o[0]), cc(o[1]), q(o[1]), com);
        case 9: return new InstHalt(n, op, val(o[0], labs).intValue(), val(o[1], labs).intValue(), com);
        case 10: return new InstNop(n, op, com);
        case 11: return new InstPrints(n, op, str(o[0]), com);
        }
        return null;
    }

    private static boolean cc(String o) {
        return o.startsWith("@");
    }

    private static int q(String o) {
        // Skips the optional @ and the q letter; the regex in make allows no sign, so accepted
        // queues run from 0 to 127.
        int v = Integer.parseInt(o.substring(cc(o) ? 2 : 1));
        if (v > 127) throw new NumberFormatException(o);
        return v;
    }

    private static String str(String o) {
        return o.substring(1, o.length() - 1);
    }

    // a label, a decimal or 0x integer (Long), or a floating literal (Double)
    private static Number val(String o, Hashtable labs) {
        // Labels are checked first and resolve to their instruction index. Hex keeps a leading
        // minus, so -0x10 is -16, and a value over 16 hex digits throws.
        if (labs.get(o) != null) return new Long(((Integer) labs.get(o)).intValue());
        if (o.matches("-?0[xX][0-9A-Fa-f]+"))
            return new Long(Long.parseLong(o.replaceFirst("0[xX]", ""), 16));
        if (o.matches("-?\\d+")) return new Long(o);
        // Any other literal that begins with a digit or a point, such as 1.5 or 2e3, is read as a
        // Double, which make passes on as a floating constant.
        if (o.matches("[-+]?(\\d.*|\\.\\d.*|NaN|Infinity)")) return new Double(o);
        throw new NumberFormatException(o);
    }

    public int getMain() {
        Integer m = (Integer) labels.get("main");
        return m == null ? 0 : m.intValue();
    }

    // Past the end of the code a thread halts.
    public AdamExec get(int i) {
        // Any index at or past the end yields a new halt instruction on each call.
        return i < code.size() ? (AdamExec) code.get(i) : new InstNop(i, "halt", "");
    }

    public java.util.List getCode() {
        return code;
    }

    public void copyCodeTo(Code c) {
        Vector copy = new Vector();
        // The target gets its own copies of the instructions, but shares this object's labels
        // table.
        for (int i = 0; i < code.size(); i++) copy.add(get(i).deepCopy());
        c.code.clear();
        c.code.addAll(copy);
        c.labels = labels;
        c.name = name;
    }

    public void attachGUI(TstateGUI g) {
        gui = g;
    }

    public void detachGUI() {
        gui = null;
    }

    public void freeSelf() {
        // Immortal code is kept; otherwise the instructions and labels are dropped, so later calls
        // to get return halt.
        if (!immortal) {
            code.clear();
            labels = new Hashtable();
            gui = null;
        }
    }
}
