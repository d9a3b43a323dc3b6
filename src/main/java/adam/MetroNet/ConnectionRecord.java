/*
 * Stores wire connections as five parallel vectors, one entry per wire at the same index in each,
 * and writes each wire as one parenthesized line to a writer while emptying the vectors.
 */
package adam.MetroNet;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class ConnectionRecord
{
    Vector wireName = new Vector( );
    Vector source = new Vector( );
    Vector sp = new Vector( );
    Vector dest = new Vector( );
    Vector dp = new Vector( );


    public ConnectionRecord()
    {
    }
    /**
     * All five vectors grow together, so index i in each one describes the same wire.
     */
    public void addRecord(String name, String sourceComp, String scPort, 
        String destComp, String dcPort)
    {
        wireName.addElement(name);
        source.addElement(sourceComp);
        sp.addElement(scPort);
        dest.addElement(destComp);
        dp.addElement(dcPort);
    }


    // Writes out and removes every stored record.
    public void writeRecord(FileWriter ofw)
    {
        // Always reads index 0 while counting down from the starting size, so records are written
        // in the order they were added; if a write fails, that record stays at the front.
        for(int i = wireName.size( ); i > 0; i--)
		{
			try
			{
				ofw.write("      (" + wireName.firstElement( ) + " ( " + source.firstElement( ) + " " + sp.firstElement( ) + " ) ( " + dest.firstElement( ) + " " + dp.firstElement( ) + " ))\n");
				wireName.removeElementAt(0);
				source.removeElementAt(0);
				sp.removeElementAt(0);
				dest.removeElementAt(0);
				dp.removeElementAt(0);
			}
			catch(IOException ex)
			{
				System.err.println("IO Error Recieved:");
				System.err.println(ex.getClass( ).getName( ) + ": " + ex.getMessage( ));
			}
		}

    }
}
