b5
