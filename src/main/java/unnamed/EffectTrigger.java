package unnamed;

public final class EffectTrigger extends Unit
{
   ByteText target=null;
   /**
    * params stores type, other1, other2, max and dur in that order. dur is later used as the
    * lookup id for type 1.
    */
   public final void configure(int type,int x,int y,int other1,int other2,ByteText stringId,int max,int dur)
   {
      this.x=x;
      this.y=y;
      this.renderMode=6;
      (this.params)[0]=(short)type;
      (this.params)[1]=(short)other1;
      (this.params)[2]=(short)other2;
      (this.params)[3]=(short)max;
      (this.params)[4]=(short)dur;
      this.target=stringId;
      switch(type)
      {
      case 1:
	 {
	    // Type 1 attaches this effect to the entity and removes any effect already attached, so an
	    // entity holds at most one.
	    GameUnit e=(GameUnit)World.findUnit(5,(this.params)[4]);
	    if(e!=null)
	    {
	       this.y=e.getScreenPos()[1];
	       this.x=((Unit)e).x;
	       if(e.attachedUnit!=null)
		  World.removeUnit(e.attachedUnit);
	       e.attachedUnit=this;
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
   public EffectTrigger(int id)
   {
      super(id);
      this.target=null;
   }
}
