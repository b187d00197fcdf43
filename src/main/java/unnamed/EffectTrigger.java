package unnamed;

public final class EffectTrigger extends Unit
{
   ByteText text=null;
   /**
    * params stores type, life, textId, anchor and ownerId in that order. ownerId is later used as
    * the lookup id for type 1.
    */
   public final void configure(int type,int x,int y,int life,int textId,ByteText text,int anchor,int ownerId)
   {
      this.x=x;
      this.y=y;
      this.renderMode=6;
      (this.params)[0]=(short)type;
      (this.params)[1]=(short)life;
      (this.params)[2]=(short)textId;
      (this.params)[3]=(short)anchor;
      (this.params)[4]=(short)ownerId;
      this.text=text;
      switch(type)
      {
      case 1:
	 {
	    // Type 1 attaches this effect to the entity and removes any effect already attached, so an
	    // entity holds at most one.
	    GameUnit owner=(GameUnit)World.findUnit(5,(this.params)[4]);
	    if(owner!=null)
	    {
	       this.y=owner.getScreenPos()[1];
	       this.x=owner.x;
	       if(owner.attachedUnit!=null)
		  World.removeUnit(owner.attachedUnit);
	       owner.attachedUnit=this;
	    }
	    break;
	 }
      case 0:
	 {
	    counter=0;
	    break;
	 }
      }
   }
   public EffectTrigger(int slot)
   {
      super(slot);
      this.text=null;
   }
}
