/*
 * A metro interface whose writeReq accepts every write without storing it and whose assert_ does
 * nothing.
 */
package adam;

public class PhyMetroInterface extends AdamMetroInterface{

    public boolean writeReq(AdamData sendData){
        return true;
    }
    public void update(){
        throw new java.lang.UnsupportedOperationException("Method update() not yet implemented.");
    }
    public void assert_(){

    }
}
