/*
 * Loads the shop and scrapbook content from the closet.xml asset into fixed-size arrays in a
 * single pull-parser pass at construction. Each element is stored at the index given by its id,
 * and out-of-range or repeated ids abort loading. A memory or style-reaction start tag opens a
 * context whose child text elements fill it until the matching end tag clears it. After parsing,
 * every slot must be filled, or the constructor throws IllegalStateException.
 */
package com.renvavan.cozycompanions;

import android.content.res.AssetManager;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

final class ShopBook {
    /**
     * accessory is true only for ids 3 to 5.
     */
    static final class Item{ int id; String key,label,description; boolean accessory; }
    static final class Memory{ int id; String key,title,condition,felix,ravi; }
    /**
     * firstWho is checked to be exactly "felix" or "ravi".
     */
    static final class Reaction{ String firstWho; String first,second; }
    /**
     * The array lengths fix the expected counts, and each element sits at the index equal to its
     * id.
     */
    final Item[] items=new Item[6]; final Memory[] memories=new Memory[8]; final Reaction[] reactions=new Reaction[3];
    /**
     * A missing asset, malformed XML or a missing or non-numeric id throws out of the constructor;
     * the stream is closed either way.
     */
    ShopBook(AssetManager assets)throws Exception{
        try(InputStream in=assets.open("closet.xml")){
            XmlPullParser p=Xml.newPullParser(); p.setInput(in,"UTF-8");
            // m and r track the open memory or reaction, so felix/ravi or first/second tags
            // outside one are ignored.
            Memory m=null; Reaction r=null; for(int e=p.next();e!=XmlPullParser.END_DOCUMENT;e=p.next()){
                if(e==XmlPullParser.START_TAG){
                    // Item keys must equal EconomyCore.ITEMS at the same index. Reaction ids are
                    // 1-based, so id="1" fills slot 0.
                    String name=p.getName();
                    // items 3 and above are accessories
                    if("item".equals(name)){Item it=new Item();it.id=Integer.parseInt(p.getAttributeValue(null,"id"));if(it.id<0||it.id>=6||items[it.id]!=null||!EconomyCore.ITEMS[it.id].equals(p.getAttributeValue(null,"key")))throw new IllegalStateException("Check shop item IDs.");it.key=p.getAttributeValue(null,"key");it.label=p.getAttributeValue(null,"label");it.description=p.getAttributeValue(null,"description");it.accessory=it.id>=3;items[it.id]=it;}
                    else if("memory".equals(name)){m=new Memory();m.id=Integer.parseInt(p.getAttributeValue(null,"id"));if(m.id<0||m.id>=8||memories[m.id]!=null)throw new IllegalStateException("Check scrapbook IDs.");m.key=p.getAttributeValue(null,"key");m.title=p.getAttributeValue(null,"title");m.condition=p.getAttributeValue(null,"condition");memories[m.id]=m;}
                    else if("style-reaction".equals(name)){r=new Reaction();int id=Integer.parseInt(p.getAttributeValue(null,"id"))-1;if(id<0||id>=3||reactions[id]!=null)throw new IllegalStateException("Check outfit reaction IDs.");r.firstWho=p.getAttributeValue(null,"first");if(!"felix".equals(r.firstWho)&&!"ravi".equals(r.firstWho))throw new IllegalStateException("Choose a reaction speaker.");reactions[id]=r;}
                    else if(m!=null&&"felix".equals(name))m.felix=p.nextText().trim(); else if(m!=null&&"ravi".equals(name))m.ravi=p.nextText().trim();
                    else if(r!=null&&"first".equals(name))r.first=p.nextText().trim(); else if(r!=null&&"second".equals(name))r.second=p.nextText().trim();
                } else if(e==XmlPullParser.END_TAG){if("memory".equals(p.getName()))m=null;if("style-reaction".equals(p.getName()))r=null;}
            }
        }
        for(Item item:items)if(item==null)throw new IllegalStateException("Six shop items are required.");
        // Memories also need both speaker lines, because a memory tag without felix or ravi
        // children leaves those fields null.
        for(Memory memory:memories)if(memory==null||memory.felix==null||memory.ravi==null)throw new IllegalStateException("Eight scrapbook pages are required.");
        // A reaction is complete only when both its first and second texts were present.
        for(Reaction reaction:reactions)if(reaction==null||reaction.first==null||reaction.second==null)throw new IllegalStateException("Three outfit reactions are required.");
    }
}
