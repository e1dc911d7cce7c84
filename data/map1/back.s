3/1.map,/tile.png,/fightbg.png
07,1
>u
<npc,d,7,5
I
