; Migration while connections are open: main has a connection to a second
; thread (its q5) and that thread one back to main (main's q7). Main sends
; 1,2,3, migrates to proc 12 while the answers are in flight, sends 4,5,6
; on the same connection; the second thread prints each word it gets and
; answers the running sum; main prints where it runs and the sums 1,3,6,10,15,21.
main:   spawnc adder,q2
        movecl 5,q3
        mapq q20,q3,q2       ; q20 -> adder's q5
        procid q4
        move q4,q20
        movecl 1,q20
        movecl 2,q20
        movecl 3,q20
        procid q1
        movecl 12,q5
        migrate q1,q5        ; main -> proc 12, connections open
        movecl 4,q20
        movecl 5,q20
        movecl 6,q20
        procid q6
        printq q6            ; proc 12
        movecl 6,q8
sums:   printq q7
        subc q8,1,q8
        brnz @q8,sums
        prints "main done"
        halt
adder:  move q5,q1           ; main
        movecl 7,q2
        mapq q20,q2,q1       ; q20 -> main's q7
        movecl 0,q3          ; sum
        movecl 6,q4
add:    printq @q5
        add q3,q5,q3
        move @q3,q20
        subc q4,1,q4
        brnz @q4,add
        halt
