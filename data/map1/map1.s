3/1.map,/tile.png,/fightbg.png
07,10
<npc,d,7,5
I
