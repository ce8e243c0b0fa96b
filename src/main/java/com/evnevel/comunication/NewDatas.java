/*
 * Maps an XML document, through the Simple XML framework, into eight string lists, one per
 * repeated element name, each exposed through a getter.
 */
package com.evnevel.comunication;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class NewDatas {   
	
    /**
     * With inline=true, each entry is read directly under the root with no wrapper element; with
     * required=false, a missing element leaves the list null, so callers must null-check every
     * getter.
     */
    @ElementList(inline=true, entry="NSVC", required=false)
    private List<String> NSVC;
    
   @ElementList(inline=true, entry="NMSJ", required=false)
    private List<String> NMSJ;

   @ElementList(inline=true, entry="NCS", required=false)
  	private List<String> NCS;
   
   @ElementList(inline=true, entry="NPL", required=false)
 	private List<String> NPL;
   
   @ElementList(inline=true, entry="NSVCA", required=false)
 	private List<String> NSVCA;
   
   @ElementList(inline=true, entry="USVC", required=false)
	private List<String> USVC;   
   
   @ElementList(inline=true, entry="NSVAC", required=false)
	private List<String> NSVAC;   
   
   @ElementList(inline=true, entry="GGASIG", required=false)
	private List<String> GGASIG;   
 
   public List<String> getNsvc() {
	   return NSVC;
   }

   /**
    * Getter names do not all match their elements: getNmsg returns NMSJ and getSvcac returns
    * NSVAC.
    */
   public List<String> getNmsg(){
	   return NMSJ;
   }

   public List<String> getNcs() {
	return NCS;
   }
   
   public List<String> getNpl() {
		return NPL;
   }
   
   public List<String> getNsvca() {
		return NSVCA;
   }
   
   public List<String> getUsvc(){
	   return USVC;
   }
   
   public List<String> getSvcac(){
	   return NSVAC;
   }
   
   public List<String> getGgasig(){
	   return GGASIG;
   }
}
